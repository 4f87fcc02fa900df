// Stand-in for the WireGuard tunnel library's GoBackend, which needs the wg-go native library and
// Android's VPN service (a device); neither runs here. It brings no tunnel up: it reports the
// requested state to the tunnel and returns it. The served library still parses the config.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(context: Context) {
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }
}
