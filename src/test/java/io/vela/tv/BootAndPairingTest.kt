/*
 * Boots MainActivity from each token state and checks where it lands: a stored token goes to Main
 * or to the subscription screen according to the plan, no token goes through pairing, and failing
 * pair/start or device registration leads to a retry or a sign-out. approveShownCode reads the
 * six-character code off the pairing screen, approves it as the phone and lets the app's clock run
 * so that its polling sees the approval.
 */
package io.vela.tv

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BootAndPairingTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val eve = "eve@example.com"

    /**
     * Matches a node whose text is exactly six uppercase letters or digits, which is the pairing
     * code on screen.
     */
    private val code = SemanticsMatcher("pairing code") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("[A-Z0-9]{6}")) } == true
    }

    @Test fun bootRoutesStoredTokenByPlan() {
        setPlan(CLARA, "active")
        // No plan is set for bruno here, so his token stops on the subscription screen.
        launch(pairToken("bruno@example.com")).use { rule.waitForText("Active subscription required") }
        val t = pairToken(CLARA)
        launch(t).use {
            rule.waitForText(CLARA)
            // After boot the stored token is the app's device token, which me still resolves to
            // CLARA.
            rule.waitUntil(20_000) { stored() != t }
            assertEquals(CLARA, runBlocking { Api.me(stored()!!) }.email)
        }
    }

    @Test fun pairingRetriesThenShowsCodeAndLandsOnMain() {
        setPlan(CLARA, "active")
        // unreachable returns the scenario once the retry message shows and then restores the
        // proxy, so the retry after 5 s reaches the server.
        val s = unreachable("/v1/b2c/pair/start") {
            launch(null).also { rule.waitForText("Could not reach Vela. Retrying in 5s…") }
        }
        s.use {
            rule.mainClock.advanceTimeBy(5_000)
            approveShownCode(CLARA)
            rule.waitForText(CLARA)
        }
    }

    @Test fun pairingAnUnpaidAccountStopsOnNotPremiumThenCheckAgainKeepsTheSession() {
        launch(null).use { s ->
            approveShownCode(eve)
            rule.waitForText("Active subscription required")
            // An unpaid pairing holds its token only in memory, and the check-again press below
            // reuses it.
            assertNull(stored())
            // No other test uses eve, so the plan can stay.
            setPlan(eve, "active")
            s.press(KeyEvent.KEYCODE_DPAD_CENTER)
            rule.waitForText(eve)
            assertEquals(eve, runBlocking { Api.me(stored()!!) }.email)
        }
    }

    private fun approveShownCode(email: String) {
        rule.waitForText("Waiting for sign-in")
        rule.onNodeWithContentDescription("Vela pairing QR").assertIsDisplayed()
        val c = rule.onNode(code).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        assertEquals(200, standIn("/_phone/approve", """{"code":"$c","email":"$email"}"""))
        rule.mainClock.advanceTimeBy(4_000)
    }

    @Test fun checkAgainFollowsThePlan() {
        setPlan(CLARA, "canceled")
        launch(pairToken(CLARA)).use { s ->
            rule.waitForText("Active subscription required")
            s.press(KeyEvent.KEYCODE_DPAD_CENTER)
            // Real time, not the Compose clock, lets the recheck's network call return before the
            // test asserts that the screen stayed.
            Thread.sleep(1500)
            rule.onNodeWithText("Active subscription required").assertIsDisplayed()
            setPlan(CLARA, "active")
            s.press(KeyEvent.KEYCODE_DPAD_CENTER)
            rule.waitForText(CLARA)
        }
    }

    @Test fun bootSignsOutWhenRegistrationStaysUnreachable() {
        setPlan(CLARA, "active")
        val hits = AtomicInteger()
        unreachable("/v1/b2c/devices/register", hits) {
            launch(pairToken(CLARA)).use {
                rule.waitForText(CLARA)
                rule.waitUntil(20_000) {
                    // Each check advances the clock 2 s to move through the registration retry
                    // delays.
                    rule.mainClock.advanceTimeBy(2_000)
                    rule.onAllNodes(hasText("Pair your TV.")).fetchSemanticsNodes().isNotEmpty()
                }
                // Six register attempts end in sign-out and a cleared token.
                assertEquals(6, hits.get())
                assertNull(stored())
            }
        }
    }
}
