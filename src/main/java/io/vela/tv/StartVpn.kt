package io.vela.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Connect-tap bootstrap: fetch the wg.conf config, then request VPN consent;
// once granted, a new Thread brings the tunnel up via WgManager.up.
// On config failure → VpnState("Failed") and no tunnel.
suspend fun CoroutineScope.startVpn(
    activity: MainActivity,
    tk: String,
    vpnState: MutableState<String>,
    ctx: Context,
) {
    // Any throw from wgConfig maps to "Failed", with no consent request.
    val conf = runCatching { Api.wgConfig(tk) }.getOrNull()
    if (conf == null) {
        vpnState.value = "Failed"
        return
    }
    activity.requestVpnConsent {
        Thread {
            try {
                // A throw from up (a malformed config, a backend error) shows as "Failed".
                WgManager.up(ctx, conf.conf) { state ->
                    val s = state.name
                    // Only "UP" and "DOWN" are final; any other state name shows as "Connecting…".
                    vpnState.value =
                        if (s == "UP") "Connected" else if (s == "DOWN") "Disconnected" else "Connecting…"
                }
            } catch (e: Throwable) { vpnState.value = "Failed" }
        }.start()
    }
}
