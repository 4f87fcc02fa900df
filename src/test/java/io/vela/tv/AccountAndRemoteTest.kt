package io.vela.tv

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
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

    // Boots on a token of another device, then removes that device, so that the long poll still
    // open with it ends at once and cannot take a command meant for the new registration.
    private fun bootPaid(id: String): ActivityScenario<MainActivity> {
        setPlan(CLARA, "active")
        val t = runBlocking { Api.deviceRegister(pairToken(CLARA), "tv-0$id", "L").token }
        return launch(t, id).also {
            rule.waitForText(CLARA)
            rule.waitUntil(20_000) { stored() != t }
            rule.waitForIdle()
            standIn("/_phone/remove-device", """{"device_id":"tv-0$id"}""")
        }
    }

    @Test fun accountTabShowsPlanAndSignsOut() {
        bootPaid("5eacc" + System.nanoTime()).use {
            rule.onNodeWithText("Account").performClick()
            rule.waitForText("Subscription: active")
            rule.onNodeWithText("cus_clara").assertExists()
            rule.onNodeWithText("Sign out of this TV").performClick()
            rule.waitForText("Pair your TV.")
            assertNull(stored())
            assertEquals("", runBlocking { ctx.dataStore.data.first()[Prefs.EMAIL] })
        }
    }

    @Test fun phoneRemoteDrivesTheTv() {
        ShadowVpnService.setPrepareResult(null)
        val id = "5e" + System.nanoTime().toString(16)
        fun send(kind: String, payload: String = "{}") = assertEquals(200,
            standIn("/v1/b2c/devices/tv-$id/commands", """{"kind":"$kind","payload":$payload}""", "phone-clara"))
        fun until(c: () -> Boolean) = rule.waitUntil(10_000, c)
        fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        bootPaid(id).use { s ->
            s.press(KeyEvent.KEYCODE_DPAD_UP)
            rule.onNodeWithText("Home").assertIsFocused()
            send("dpad", """{"dir":"down"}""")
            until { rule.onAllNodes(hasText("Search") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText("Ted Lasso", substring = true).onFirst().performClick()
            rule.waitForText("Available on")
            send("back")
            until { !shown("Available on") }
            send("play_url", """{"url":"https://watch.example/t/1"}""")
            until { s.loadedUrl() == "https://watch.example/t/1" }
            send("back")
            rule.waitForText("Connected")
            assertNull(s.loadedUrl())
            send("stop")
            rule.waitForText("Disconnected")
            standIn("/_phone/remove-device", """{"device_id":"tv-$id"}""")
            rule.waitForText("Pair your TV.")
        }
    }
}
