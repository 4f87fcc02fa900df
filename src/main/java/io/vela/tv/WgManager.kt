package io.vela.tv

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream

// Brings a single WireGuard tunnel up from a config string and tracks its state.
// setState(UP) on connect, setState(DOWN) on disconnect; state changes are passed
// to the callback given on the latest up() call.
object WgManager {
    private const val NAME = "vela"

    @Volatile private var backend: GoBackend? = null
    @Volatile private var tunnel: Tunnel? = null
    @Volatile internal var lastState: Tunnel.State = Tunnel.State.DOWN
    @Volatile private var listener: (Tunnel.State) -> Unit = {}

    @Synchronized
    fun up(ctx: Context, conf: String, onState: (Tunnel.State) -> Unit) {
        listener = onState
        val b = backend ?: GoBackend(ctx.applicationContext).also { backend = it }
        val t = tunnel ?: object : Tunnel {
            override fun getName() = NAME
            override fun onStateChange(newState: Tunnel.State) {
                lastState = newState
                listener(newState)
            }
        }.also { tunnel = it }
        // A malformed config throws here, after backend and tunnel are already cached, so the
        // tunnel is never brought up.
        val cfg = Config.parse(ByteArrayInputStream(conf.toByteArray(Charsets.UTF_8)))
        b.setState(t, Tunnel.State.UP, cfg)
    }

    @Synchronized
    fun down() {
        val b = backend ?: return
        val t = tunnel ?: return
        // Failures while stopping are swallowed, so down() never throws; lastState changes only
        // through onStateChange.
        runCatching { b.setState(t, Tunnel.State.DOWN, null) }
    }

    /**
     * Not synchronized, so this can be read while up() or down() holds the lock.
     */
    fun state(): Tunnel.State = lastState
}
