/*
 * Drives a booted, paid MainActivity on a TV-sized screen: the Account tab's plan and sign-out,
 * and remote commands posted as the phone to the server's device command queue, which the app
 * turns into focus moves, key events, title and browser navigation and VPN changes. bootPaid sets
 * an active plan, pairs and registers a different device id, launches, and waits for the app's own
 * registration to replace the stored token before removing that first device. keysOf wraps the
 * window callback to record the key codes that reach the window.
 */
package io.vela.tv

import android.view.KeyEvent
import android.view.Window
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AccountAndRemoteTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Waits up to 10 s, letting Compose go idle before each check so that conditions depending on
     * recomposition are seen.
     */
    private fun until(c: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); c() }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // Boots on a token of another device, then removes that device, so that the long poll still
    // open with it ends at once and cannot take a command meant for the new registration.
    private fun bootPaid(id: String = "5e" + System.nanoTime().toString(16)): ActivityScenario<MainActivity> {
        setPlan(CLARA, "active")
        val acc = pairToken(CLARA)
        val t = runBlocking {
            // Limits the account's services to apple and saves the email locally, so the sign-out
            // test can see that the stored email gets cleared.
            Api.setUserServices(acc, listOf("apple")); saveEmail(ctx, CLARA)
            // The "tv-0" prefix keeps this registration apart from the "tv-$id" device that the
            // app registers from the same ANDROID_ID, which is where phoneRemoteDrivesTheTv sends
            // its commands.
            Api.deviceRegister(acc, "tv-0$id", "L").token
        }
        return launch(t, id).also {
            rule.waitForText(CLARA)
            // The stored token changing away from t marks the app's boot registration as done.
            rule.waitUntil(20_000) { stored() != t }
            rule.waitForIdle()
            standIn("/_phone/remove-device", """{"device_id":"tv-0$id"}""")
        }
    }

    @Test fun accountTabShowsPlanAndSignsOut() = bootPaid().use {
        rule.onNodeWithText("Account").performClick()
        rule.waitForText("Subscription: active")
        rule.onNodeWithText("cus_clara").assertExists()
        rule.onNodeWithText("Sign out of this TV").performClick()
        rule.waitForText("Pair your TV.")
        assertNull(stored())
        // Sign-out leaves the email preference as an empty string rather than removing it.
        assertEquals("", runBlocking { ctx.dataStore.data.first()[Prefs.EMAIL] })
    }

    private fun keysOf(s: ActivityScenario<MainActivity>) = CopyOnWriteArrayList<Int>().also { keys ->
        s.onActivity { a ->
            val cb = a.window.callback
            a.window.callback = java.lang.reflect.Proxy.newProxyInstance(
                Window.Callback::class.java.classLoader, arrayOf(Window.Callback::class.java),
            ) { _, m, args ->
                if (m.name == "dispatchKeyEvent") keys += (args[0] as KeyEvent).keyCode
                // Every call is forwarded to the original callback; orEmpty covers methods with no
                // arguments, for which a proxy handler receives null args.
                m.invoke(cb, *args.orEmpty())
            } as Window.Callback
        }
    }

    @Test fun phoneRemoteDrivesTheTv() {
        // A null prepare result means VPN permission is already granted, so the app can start the
        // tunnel without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val id = "5e" + System.nanoTime().toString(16)
        fun send(kind: String, payload: String = "{}") = assertEquals(200,
            standIn("/v1/b2c/devices/tv-$id/commands", """{"kind":"$kind","payload":$payload}""", "phone-clara"))
        bootPaid(id).use { s ->
            val keys = keysOf(s)
            rule.mainClock.advanceTimeBy(300) // past the sidebar's own delayed focus grab
            rule.onNodeWithText("Home").performSemanticsAction(SemanticsActions.RequestFocus)
            send("dpad", """{"dir":"down"}""")
            until { rule.onAllNodes(hasText("Search") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            send("media", """{"k":"playpause"}""")
            until { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE in keys }
            rule.onAllNodesWithContentDescription("Ted Lasso").onFirst().performClick()
            rule.waitForText("Available on")
            send("back")
            until { !shown("Available on") }
            send("play_url", """{"url":"https://watch.example/t/1"}""")
            until { s.loadedUrl() == "https://watch.example/t/1" }
            send("back")
            // The substring match is case-sensitive, so "Disconnected" does not satisfy it; the
            // VPN is still up after leaving the browser.
            rule.waitForText("Connected")
            assertNull(s.loadedUrl())
            send("stop")
            rule.waitForText("Disconnected")
            standIn("/_phone/remove-device", """{"device_id":"tv-$id"}""")
            rule.waitForText("Pair your TV.")
        }
    }
}
