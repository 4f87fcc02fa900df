/*
 * Checks pure rules: how raw service names reduce to families and titles to match keys, and how
 * ProviderApps.launchInApp chooses between a deep link, the launcher activity and failure, using
 * Robolectric's package manager to register the Netflix app.
 */
package io.vela.tv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

private const val DUNE = "https://www.netflix.com/title/80100172"
private val NETFLIX = ComponentName("com.netflix.ninja", "com.netflix.ninja.Main")

private fun filter(action: String, category: String) = IntentFilter(action).apply {
    addCategory(category)
    if (action == Intent.ACTION_VIEW) { addDataScheme("https"); addDataAuthority("www.netflix.com", null) }
}

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun serviceFamilyAndTitleKeyRules() {
        mapOf(
            "nfx" to "netflix", "amp" to "prime", "dnp" to "disney", "atp" to "apple", "pmp" to "paramount",
            "ntv" to "now", "skg" to "sky", "Apple TV Plus" to "apple", "app" to "paramount", "Sky Go" to "sky",
            "NOW" to "now", " " to null, null to null, "Mubi Plus" to "mubi plus",
        ).forEach { (raw, family) -> assertEquals("$raw", family, serviceFamily(raw)) }
        // Punctuation is dropped without leaving a space, runs of spaces collapse and the ends are
        // trimmed.
        assertEquals("spiderman no way home", normalizeTitleKey("  Spider-Man:   No Way Home "))
    }

    @Test fun launchInAppPrefersTheDeepLinkThenTheLauncher() {
        val pm = shadowOf(ctx.packageManager)
        val app = shadowOf(ctx as Application)
        assertFalse(ProviderApps.launchInApp(ctx, "Netflix", DUNE))
        pm.addActivityIfNotPresent(NETFLIX)
        pm.addIntentFilterForActivity(NETFLIX, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER))
        // Mubi has no app registered, so it still fails.
        assertFalse(ProviderApps.launchInApp(ctx, "Mubi", DUNE))
        assertTrue(ProviderApps.launchInApp(ctx, "nfx", DUNE))
        assertEquals(NETFLIX, app.nextStartedActivity.component)
        // Once Netflix can open the link, the deep link is started instead, aimed at the Netflix
        // package.
        pm.addIntentFilterForActivity(NETFLIX, filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT))
        assertTrue(ProviderApps.launchInApp(ctx, "Netflix", DUNE))
        val view = app.nextStartedActivity
        assertEquals(DUNE to NETFLIX.packageName, view.dataString to view.`package`)
    }
}
