/*
 * Drives the app on a 960×540 landscape TV screen with D-pad key presses, checking the VPN region,
 * connect and disconnect flow and the service and language chips against what the server records.
 * Each test gets a token from paid(), seeds server state through Api, launches the activity with
 * that token and calls tab() to wait for boot and open a sidebar tab. keys() sends presses one at
 * a time. colour() reads a text's drawn colour, so that a selected chip (V.accent) can be told
 * from an unselected one (V.ink).
 */
package io.vela.tv

import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class VpnAndSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val dmitri = "dmitri@example.com"

    // Robolectric's VpnService.prepare returns an Intent unless told consent is granted.
    @Before fun consentGranted() = ShadowVpnService.setPrepareResult(null)

    /**
     * setPlan's result is dropped: the plan is set first, then the token from pairToken for the
     * same account is returned.
     */
    private fun paid(): String = setPlan(dmitri, "active").let { pairToken(dmitri) }

    /**
     * Compose goes idle after every press, so each key acts on the screen the previous key left.
     */
    private fun ActivityScenario<MainActivity>.keys(vararg k: Int) = k.forEach { press(it); rule.waitForIdle() }

    // Waits for boot to end (device token stored), then opens the sidebar tab [downs] below Home.
    private fun ActivityScenario<MainActivity>.tab(tk: String, downs: Int) = apply {
        rule.waitUntil(20_000) { runBlocking { loadToken(ctx) } != tk }
        rule.mainClock.advanceTimeBy(300)
        // The UP comes first, then downs DOWN presses, then OK. For example, tab(tk, 2) sends UP,
        // DOWN, DOWN, OK.
        keys(UP, *IntArray(downs) { DOWN }, OK)
    }

    /**
     * The unmerged tree is searched so a Text inside a node that merges its descendants is still
     * found. onNodeWithText fails if no node, or more than one node, matches.
     */
    private fun colour(text: String): Color {
        val r = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) }
        // The action fills r with the text layout, and the colour is read from the style that text
        // was laid out with.
        return r[0].layoutInput.style.color
    }

    /**
     * Each call blocks on the API, so the list is read fresh from the server every time, not from
     * the app.
     */
    private fun services(tk: String) = runBlocking { Api.listUserServices(tk).services }
    private fun langs(tk: String) = runBlocking { Api.listUserLanguages(tk).languages }

    @Test fun vpnRegionConnectDisconnectAndFailure() {
        val tk = paid()
        // Starting from LT makes the later switch to US a real change.
        runBlocking { Api.setWgCountry(tk, "LT") }
        launch(tk).use { s ->
            s.tab(tk, 2)
            rule.waitForText("United States")
            s.keys(RIGHT, UP)
            rule.onNodeWithText("United States", substring = true).assertIsFocused()
            s.keys(OK)
            // The server is polled for up to 10 s. After that, the country the app stored locally
            // must match the server's.
            rule.waitUntil(10_000) { runBlocking { Api.wgGetCountry(tk).country } == "US" }
            assertEquals("US", runBlocking { loadCountry(ctx) })
            // From the focused region, DOWN reaches the connect button.
            s.keys(DOWN, OK)
            rule.waitForText("Connected")
            rule.onNodeWithText("Connected").assertIsDisplayed()
            // The swapped button drops focus to Home.
            s.keys(DOWN, DOWN, RIGHT)
            rule.onNodeWithText("Disconnect").assertIsFocused()
            s.keys(OK)
            rule.waitForText("Disconnected")
            // Inside unreachable for the config path, the same keys as a fresh connect must end in
            // Failed, with Connect shown again.
            unreachable("/v1/b2c/wg/config") {
                s.keys(DOWN, DOWN, RIGHT, OK)
                rule.waitForText("Failed")
                rule.onNodeWithText("Connect").assertIsDisplayed()
            }
        }
    }

    @Test fun connectWorksAgainInALaterActivity() {
        val tk = paid()
        runBlocking { Api.setWgCountry(tk, "LT") }
        // Each launch is closed by use before the next, so the second activity must connect
        // without anything the first one left open.
        repeat(2) {
            launch(tk).use { s ->
                s.tab(tk, 2)
                s.keys(RIGHT, OK)
                rule.waitForText("Connected")
            }
        }
    }

    @Test fun serviceAndLanguageChipsChangeOnlyTheirOwnList() {
        val tk = paid()
        runBlocking { Api.setUserServices(tk, listOf("prime", "now")); Api.setUserLanguages(tk, listOf("en", "ja")) }
        launch(tk).use { s ->
            s.tab(tk, 3)
            // An accent on Prime Video shows that the server's lists have reached the screen
            // before any key is sent.
            rule.waitUntil(10_000) { colour("Prime Video") == V.accent }
            s.keys(RIGHT, UP, UP)
            rule.onNodeWithText("Netflix").assertIsFocused()
            s.keys(OK)
            // The new service is appended at the end, and the languages must stay the same.
            rule.waitUntil(10_000) { services(tk) == listOf("prime", "now", "netflix") }
            assertEquals(listOf("en", "ja"), langs(tk))
            assertEquals(V.accent, colour("Netflix"))
            // The first DOWN into the languages grid leaves for the sidebar; click its semantics.
            rule.onNodeWithText("Italiano").performSemanticsAction(SemanticsActions.OnClick)
            // Italiano is appended after en and ja, and the services must stay as the Netflix
            // click left them.
            rule.waitUntil(10_000) { langs(tk) == listOf("en", "ja", "it") }
            assertEquals(listOf("prime", "now", "netflix"), services(tk))
            assertEquals(V.accent, colour("Italiano"))
        }
    }

    @Test fun backgroundSyncShowsServerChanges() {
        val tk = paid()
        runBlocking { Api.setUserServices(tk, listOf("prime", "now")); Api.setUserLanguages(tk, listOf("en", "ja")) }
        launch(tk).use { s ->
            s.tab(tk, 3)
            rule.waitUntil(10_000) { colour("Prime Video") == V.accent }
            // Netflix starts in ink because it is not in the seeded list.
            assertEquals(V.ink, colour("Netflix"))
            runBlocking { Api.setUserServices(tk, listOf("netflix")); Api.setUserLanguages(tk, listOf("it")) }
            // The server lists are changed behind the app. The clock then moves 61 s, within which
            // the test expects a background sync to run with no key press.
            rule.mainClock.advanceTimeBy(61_000)
            rule.waitUntil(10_000) { colour("Netflix") == V.accent && colour("Italiano") == V.accent }
            // Prime Video and English turn back to ink, so the synced lists replace the old picks
            // rather than adding to them.
            assertEquals(V.ink, colour("Prime Video"))
            assertEquals(V.ink, colour("English"))
        }
    }
}
