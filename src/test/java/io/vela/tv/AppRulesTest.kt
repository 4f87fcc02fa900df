/*
 * Checks app rules without UI: registration retry and backoff, the pairing poll, device labels,
 * remote names injected as key events, the premium check and the preference store. KeyLog is a
 * bare activity that logs each key event as its code on down and the negated code on up, so one
 * list shows both order and direction.
 */
package io.vela.tv

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.*
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class KeyLog : Activity() {
    val keys = mutableListOf<Int>()
    override fun dispatchKeyEvent(e: KeyEvent) = keys.add(if (e.action == ACTION_UP) -e.keyCode else e.keyCode)
}

@RunWith(AndroidJUnit4::class)
class AppRulesTest {
    private val register = "/v1/b2c/devices/register"

    @Test fun registerWithRetryStopsOnAuthAndRetriesTransientFailures() {
        setPlan(CLARA, "active")
        val t = pairToken(CLARA)
        val dev = runBlocking { Api.deviceRegister(t, "tv-5eabc", "L").token }
        // Removing the device makes dev a device token the server no longer accepts, and it is
        // used as a bad token below.
        standIn("/_phone/remove-device", """{"device_id":"tv-5eabc"}""")
        val hits = AtomicInteger()
        unreachable(register, hits) {
            runTest {
                assertNull(Api.registerWithRetry(t, "tv-5eabc", "L", maxAttempts = 3))
                // runTest skips delays on a virtual clock, so currentTime is the total backoff:
                // 800, 1600 and 3200 ms, doubling across the three attempts.
                assertEquals(800L + 1600 + 3200, currentTime)
            }
        }
        assertEquals(3, hits.get())
        // A rejected token ends registration at once with null and no delay, so auth failures are
        // not retried.
        for (bad in listOf("nope", dev)) runTest {
            assertNull(Api.registerWithRetry(bad, "tv-5eabc", "L"))
            assertEquals(0, currentTime)
        }
    }

    @Test fun pairPollIsNullWhilePendingAndGivesTheTokenOnceApproved() = runBlocking {
        val code = Api.pairStart().code
        assertNull(Api.pairPoll(code))
        standIn("/_phone/approve", """{"code":"$code","email":"$CLARA"}""")
        assertNotNull(Api.pairPoll(code)?.token)
    }

    @Test fun deviceLabelNamesTheBox() {
        fun label(maker: String, model: String, print: String = "acme/box"): String {
            ShadowBuild.setManufacturer(maker); ShadowBuild.setModel(model); ShadowBuild.setFingerprint(print)
            return deviceLabel()
        }
        // The maker is capitalised and put in front unless the model already starts with it in any
        // case, " · TV" is added unless the model already says TV, and a Google sdk_gtv model or a
        // generic fingerprint reads as the emulator.
        assertEquals("Acme Box 4 · TV", label("acme", "Box 4"))
        assertEquals("ACME Box 4 · TV", label("acme", "ACME Box 4"))
        assertEquals("Acme Smart TV", label("acme", "Smart TV"))
        assertEquals("Android TV (emulator)", label("Google", "sdk_gtv_x86"))
        assertEquals("Android TV (emulator)", label("acme", "Box 4", "generic/x86"))
    }

    @Test fun injectedNamesMapToKeys() {
        val a = Robolectric.buildActivity(KeyLog::class.java).setup().get()
        registerInjectActivity(a)
        // Names match in any case; "sideways" and the empty name give no key.
        listOf("OK", "center", "enter", "Up", "back", "sideways", "").forEach(::injectDpad)
        listOf("playpause", "PLAY_PAUSE", "toggle", "rw", "ff", "fast_forward", "prev", "previous", "volume")
            .forEach(::injectMedia)
        // The up events arrive only after all the downs, so the main looper is run 60 ms forward
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        val down = listOf(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP,
            KEYCODE_BACK) + List(3) { KEYCODE_MEDIA_PLAY_PAUSE } + KEYCODE_MEDIA_REWIND +
            List(2) { KEYCODE_MEDIA_FAST_FORWARD } + List(2) { KEYCODE_MEDIA_PREVIOUS }
        assertEquals(down + down.map { -it }, a.keys)
    }

    @Test fun isPremiumOnlyForActiveOrTrialing() {
        fun me(status: String?) = MeResponse("c", "e", subscription = status?.let { Subscription(status = it) })
        assertTrue(me("active").isPremium())
        assertTrue(me("trialing").isPremium())
        // Only the exact lowercase statuses count; a missing subscription or a null response is
        // not premium.
        listOf(me("canceled"), me("Active"), me(null), null).forEach { assertFalse(it.isPremium()) }
    }

    @Test fun storeRemovesTokenAndDefaultsCountry() = runBlocking {
        ctx.dataStore.edit { it.clear() }
        // With an empty store the country defaults to "UK", and saving a null token removes it.
        assertEquals("UK", loadCountry(ctx))
        saveToken(ctx, "t")
        saveToken(ctx, null)
        assertNull(loadToken(ctx))
    }
}
