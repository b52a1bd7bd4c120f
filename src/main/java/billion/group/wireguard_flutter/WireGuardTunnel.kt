package billion.group.wireguard_flutter

import org.amnezia.awg.backend.Tunnel

/** A named tunnel that hands its state changes to [callback]. */
class WireGuardTunnel(
    private val name: String,
    private val callback: ((Tunnel.State) -> Unit)? = null,
) : Tunnel {
    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        callback?.invoke(newState)
    }
}
