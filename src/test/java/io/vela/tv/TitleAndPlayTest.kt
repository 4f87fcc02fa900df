/*
 * Covers the title screen and playback for ALICE's Dune: offers listed by region, focus returning
 * to the Dune tile on back, and Play going to the Netflix app when it can open the link, or else
 * to the in-app browser with the VPN brought up. openDune pairs, sets services and languages,
 * waits for the app's boot registration and opens Dune from Home. The last test opens the browser
 * straight from a launch extra.
 */
package io.vela.tv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

private const val ALICE = "alice@example.com"
private const val DUNE = "https://www.netflix.com/title/80100172"
private val NETFLIX = ComponentName("com.netflix.ninja", "com.netflix.ninja.Main")

/**
 * Reads the Focused flag, false when it is absent, so it can serve inside waitUntil where
 * assertIsFocused would throw.
 */
private fun SemanticsNodeInteraction.isFocused() =
    fetchSemanticsNode().config.getOrElse(SemanticsProperties.Focused) { false }

private val VIEW_NETFLIX = IntentFilter(Intent.ACTION_VIEW).apply {
    addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataAuthority("www.netflix.com", null)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TitleAndPlayTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun button(label: String) = rule.onNode(hasText(label) and hasClickAction())

    private fun ActivityScenario<MainActivity>.open(label: String) {
        rule.mainClock.advanceTimeBy(300) // past the sidebar's delayed focus grab
        button(label).requestFocus()
        press(KEYCODE_DPAD_CENTER)
    }

    private fun openDune(langs: List<String>): ActivityScenario<MainActivity> {
        setPlan(ALICE, "active")
        val token = pairToken(ALICE)
        runBlocking { Api.setUserServices(token, listOf("netflix", "bbc")); Api.setUserLanguages(token, langs) }
        return launch(token).also {
            // Boot ends with the registration, after the geo lookup has set the local region.
            rule.waitUntil(20_000) { stored() != token }
            // Waits for a clickable Dune, not only its text, since open needs a node it can focus.
            rule.waitUntilAtLeastOneExists(hasText("Dune") and hasClickAction(), 20_000)
            it.open("Dune")
        }
    }

    @Test fun titleScreenRanksMyOffersAndBackRestoresFocus() {
        openDune(listOf("en", "fr")).use { s ->
            rule.waitForText("Region FR")
            rule.onNodeWithText("▶  Play on Netflix").assertExists()
            // The unmerged tree gives each Region text on its own, in screen order.
            val regions = rule.onAllNodesWithText("Region ", substring = true, useUnmergedTree = true)
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text }
            // The first entry marks GB as needing no VPN, ahead of the plain GB and FR entries.
            assertEquals(listOf("Region GB · no VPN needed", "Region GB", "Region FR"), regions)
            // hasText matches the whole text here, so this is the button labelled exactly "Region
            // GB", which gets focus on entry.
            rule.waitUntil(5_000) { button("Region GB").isFocused() }
            s.press(KEYCODE_BACK)
            rule.waitUntil(5_000) { button("Dune").isFocused() }
            button("Dune").assertIsFocused()
        }
    }

    @Test fun playUsesTheProviderAppOrTheBrowserWithVpn() {
        // Lets VpnService start without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val pm = shadowOf(ctx.packageManager)
        pm.addActivityIfNotPresent(NETFLIX)
        pm.addIntentFilterForActivity(NETFLIX, VIEW_NETFLIX)
        openDune(listOf("en")).use { s ->
            rule.waitForText("▶  Play on Netflix")
            s.open("▶  Play on Netflix")
            val started = shadowOf(ctx as Application).nextStartedActivity
            assertEquals(DUNE to NETFLIX.packageName, started.dataString to started.`package`)
            // Opening the app leaves no WebView behind.
            assertNull(s.loadedUrl())
            // With Netflix removed, the same Play button loads DUNE in the in-app browser.
            pm.removePackage(NETFLIX.packageName)
            s.open("▶  Play on Netflix")
            rule.waitForIdle()
            assertEquals(DUNE, s.loadedUrl())
            s.press(KEYCODE_BACK)
            rule.waitForText("Available on")
            s.press(KEYCODE_BACK)
            // The case-sensitive substring match skips "Disconnected"; the tunnel stays up after
            // leaving the browser.
            rule.waitUntilAtLeastOneExists(hasText("Connected"), 10_000)
            assertEquals(Tunnel.State.UP, WgManager.state())
        }
    }

    @Test fun browserUrlExtraLoadsAndBackLeaves() {
        runBlocking { saveToken(ctx, null) }
        val url = "https://www.bbc.co.uk/iplayer"
        // The vela_browser_url extra opens the browser at once, even with no stored token.
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("vela_browser_url", url)).use { s ->
            rule.waitForIdle()
            assertEquals(url, s.loadedUrl())
            s.press(KEYCODE_BACK)
            // Back from a browser with no page history leads to the pairing screen, and the
            // WebView is gone.
            rule.waitForText("Pair your TV.")
            assertNull(s.loadedUrl())
        }
    }
}
