package io.vela.tv

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

// Helpers for the tests: the stand-in server's own calls (the phone's part and the test-only plan),
// pairing an account through the app's Api, and starting MainActivity as a TV box would.

val ctx: Context get() = ApplicationProvider.getApplicationContext()

fun standIn(path: String, json: String, token: String? = null): Int {
    val c = URL("https://api.media-catalog.example$path").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    c.outputStream.use { it.write(json.toByteArray()) }
    return c.responseCode.also { c.disconnect() }
}

fun setPlan(email: String, status: String) = standIn("/_test/plan", """{"email":"$email","plan_id":"plus","status":"$status"}""")

fun pairToken(email: String): String = runBlocking {
    val code = Api.pairStart().code
    standIn("/_phone/approve", """{"code":"$code","email":"$email"}""")
    Api.pairPoll(code)!!.token!!
}

/** Stores [token], gives the box a fresh ANDROID_ID and starts MainActivity. */
fun launch(token: String?, androidId: String = "5e" + System.nanoTime().toString(16)): ActivityScenario<MainActivity> {
    runBlocking { saveToken(ctx, token) }
    Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    return ActivityScenario.launch(MainActivity::class.java)
}

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000) =
    waitUntilAtLeastOneExists(hasText(text, substring = true), timeout)

/**
 * A remote key press, down and up through the window. As a TV box does for a key, a window with
 * nothing focused first gets its default focus.
 */
fun ActivityScenario<MainActivity>.press(vararg codes: Int) = codes.forEach { code ->
    onActivity {
        val view = it.window.decorView
        if (view.findFocus() == null) view.restoreDefaultFocus()
        val now = SystemClock.uptimeMillis()
        view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    }
}

const val CLARA = "clara@example.com"

fun stored() = runBlocking { loadToken(ctx) }

/** Runs [block] with requests to [path] sent to a closed port, counting them in [hits]. */
fun <T> unreachable(path: String, hits: AtomicInteger = AtomicInteger(), block: () -> T): T {
    val old = ProxySelector.getDefault()
    val dead = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", ServerSocket(0).use { it.localPort })))
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI) =
            if (uri.path == path) dead.also { hits.incrementAndGet() } else listOf(Proxy.NO_PROXY)
        override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
    })
    try { return block() } finally { ProxySelector.setDefault(old) }
}

fun View.webView(): WebView? = this as? WebView
    ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

fun ActivityScenario<MainActivity>.loadedUrl(): String? {
    var url: String? = null
    onActivity { a -> url = a.window.decorView.webView()?.let { shadowOf(it).lastLoadedUrl } }
    return url
}
