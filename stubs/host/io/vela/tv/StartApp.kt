// Stand-in for the TV box that hosts the app: Robolectric does the host's part and no more. It
// builds MainActivity from a launch intent on a TV-sized screen with the device's ANDROID_ID set,
// runs its main looper in real time for vela.seconds, keeps a view of the window focused as a box
// in non-touch mode does, and writes a PNG of the screen to vela.png each time it changes. Started by the README's start command, not by the test run.
package io.vela.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The box's user has granted the app VPN consent; no system dialog can be answered here.
        ShadowVpnService.setPrepareResult(null)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("vela.androidId", "8f1c2a7d3e9b4056"))
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        System.getProperty("vela.browserUrl")?.let { intent.putExtra("vela_browser_url", it) }
        val png = File(System.getProperty("vela.png", "vela-screen.png"))
        val end = System.currentTimeMillis() + System.getProperty("vela.seconds", "120").toLong() * 1000
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var last: Bitmap? = null
        var tick = System.currentTimeMillis()
        var lastUrl: String? = null
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - tick))
            tick = now
            val view = activity.window.decorView
            // A box in non-touch mode keeps a focused view in its window.
            if (view.findFocus() == null) view.restoreDefaultFocus()
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            if (last?.sameAs(bitmap) != true) {
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                last = bitmap
                println("screen → $png")
            }
            // Robolectric has no web engine to draw pages: the URL a WebView loads is printed instead.
            val url = webView(view)?.let { shadowOf(it).lastLoadedUrl }
            if (url != lastUrl) { lastUrl = url; println("browser → $url") }
        }
    }

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
}
