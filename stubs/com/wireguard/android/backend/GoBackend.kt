// Stand-in for WireGuard's GoBackend (com.wireguard.android.backend): setState sets a tunnel's
// state, currentTunnel is the tunnel that is up. No tunnel: bringing one up needs the VPN consent,
// as on a device, and reads its wg-quick config, which must hold an [Interface] PrivateKey and a
// [Peer] PublicKey and Endpoint, and makes it the one tunnel that is up.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService

class GoBackend(private val context: Context) : Backend {

    @Synchronized
    fun setState(state: Tunnel.State, tunnel: Tunnel, config: String?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            check(VpnService.prepare(context) == null) { "VPN_NOT_AUTHORIZED" }
            val keys = parse(config ?: throw IllegalArgumentException("no config"))
            for (key in listOf("Interface.PrivateKey", "Peer.PublicKey", "Peer.Endpoint")) {
                require(!keys[key].isNullOrBlank()) { "config lacks $key" }
            }
            currentTunnel = tunnel
        } else if (currentTunnel === tunnel) {
            currentTunnel = null
        }
        return if (currentTunnel === tunnel) Tunnel.State.UP else Tunnel.State.DOWN
    }

    private fun parse(config: String): Map<String, String> {
        val keys = HashMap<String, String>()
        var section = ""
        for (raw in config.lines()) {
            val line = raw.substringBefore('#').trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length - 1).trim()
            } else if ('=' in line) {
                keys["$section.${line.substringBefore('=').trim()}"] = line.substringAfter('=').trim()
            }
        }
        return keys
    }

    companion object {
        @JvmField
        @Volatile
        var currentTunnel: Tunnel? = null
    }
}
