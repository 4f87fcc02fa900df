/*
 * Exercises the main screen for a paid account limited to Netflix and BBC and to English: each
 * sidebar tab opens its panel, Home lists history and trending filtered to those services, and
 * search shows hits or "No results." and opens a hit. Tabs and tiles are opened as a remote would,
 * by focusing the clickable node and pressing DPAD center.
 */
package io.vela.tv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

private const val ALICE = "alice@example.com"

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BrowseTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Pairs ALICE with an active plan, Netflix and BBC as services and English as the only
     * language.
     */
    private fun aliceToken(): String {
        setPlan(ALICE, "active")
        val token = pairToken(ALICE)
        runBlocking { Api.setUserServices(token, listOf("netflix", "bbc")); Api.setUserLanguages(token, listOf("en")) }
        return token
    }

    /**
     * True when any node shows this text, for use inside waitUntil.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Focuses the clickable node labelled [label], once the sidebar's delayed focus grab is over. */
    private fun focus(label: String) {
        rule.mainClock.advanceTimeBy(300)
        rule.onNode(hasText(label) and hasClickAction()).requestFocus()
    }

    private fun ActivityScenario<MainActivity>.open(label: String) {
        focus(label)
        press(KEYCODE_DPAD_CENTER)
    }

    @Test fun sidebarTabsOpenTheirPanels() {
        launch(aliceToken()).use { s ->
            rule.waitForText(ALICE)
            rule.onNodeWithText("Disconnected").assertIsDisplayed()
            listOf(
                "Search" to "Type to search across every service", "VPN" to "Pick a region for streaming traffic",
                "Settings" to "Streaming services", "Account" to "Sign out of this TV", "Home" to "Trending on your services",
            ).forEach { (tab, heading) ->
                s.open(tab)
                rule.waitForText(heading, 5_000)
            }
        }
    }

    @Test fun homeListsHistoryAndTrendingOnMyServices() {
        launch(aliceToken()).use { s ->
            rule.waitForText("Continue watching")
            rule.waitUntil(20_000) { has("Dune") && !has("Dune Part Two") } // featured, filtered once services load
            focus("Dune") // brings both rows into view
            // The Crown and Fleabag each show twice, once in each of the two rows.
            rule.onAllNodesWithText("The Crown").assertCountEquals(2)
            rule.onAllNodesWithText("Fleabag").assertCountEquals(2)
            // Titles that are not on Netflix or BBC iPlayer are filtered out.
            listOf("Dune Part Two", "The Mandalorian", "Ted Lasso").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
            // Focus is still on Dune, so center opens its title screen.
            s.press(KEYCODE_DPAD_CENTER)
            rule.waitForText("Available on")
            s.press(KEYCODE_BACK)
            // Turning both services off in Settings lifts the service filter, so titles on other
            // services, such as Dune Part Two and The Mandalorian, appear on Home.
            listOf("Settings", "Netflix", "BBC iPlayer", "Home").forEach { s.open(it) } // no services left
            rule.waitForText("Dune Part Two", 5_000)
            rule.onNodeWithText("The Mandalorian").assertExists()
        }
    }

    @Test fun searchListsHitsOrNoResultsAndOpensAHit() {
        launch(aliceToken()).use { s ->
            rule.waitForText(ALICE)
            s.open("Search")
            val field = rule.onNode(hasSetTextAction())
            field.performTextInput("crown")
            // The IME action runs the search for the typed text.
            field.performImeAction()
            rule.waitForText("The Crown")
            s.open("The Crown")
            rule.waitForText("Available on")
            s.press(KEYCODE_BACK)
            // Waits for the title screen to close so that the search field is back before its text
            // is replaced.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Available on").fetchSemanticsNodes().isEmpty() }
            field.performTextReplacement("zzz")
            field.performImeAction()
            rule.waitForText("No results.")
            // A search with no hits also clears the earlier results.
            rule.onNodeWithText("The Crown").assertDoesNotExist()
        }
    }
}
