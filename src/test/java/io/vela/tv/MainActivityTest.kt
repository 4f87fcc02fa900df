/*
 * Launches MainActivity with no stored token on the default screen settings and expects the
 * pairing screen's heading to be displayed.
 */
package io.vela.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun showsPairingScreenWithoutToken() {
        // launch(null) removes any token left in the store.
        launch(null).use {
            rule.waitForText("Pair your TV.")
            rule.onNodeWithText("Pair your TV.").assertIsDisplayed()
        }
    }
}
