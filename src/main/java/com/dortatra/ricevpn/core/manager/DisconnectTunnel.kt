/*
 * Tears down the tunnel recorded by connectTunnel and resets the shared state; with no recorded
 * server the backend is not touched, yet the start time is still zeroed and DISABLED emitted.
 */
package com.dortatra.ricevpn.core.manager

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel

import org.strongswan.android.logic.VpnStateService

internal suspend inline fun WireguardManagerImpl.disconnectTunnel() {
    stateFlow.emit(VpnStateService.State.DISCONNECTING)

    connectedServer?.let {
        val backend = backendProvider.awaitBackend() as GoBackend
        backend.setState(
            Tunnel.State.DOWN,
            it,
            it.config
        )
        connectedServer = null
    }

    connectedSinceFlow.emit(0L)
    stateFlow.emit(VpnStateService.State.DISABLED)
}
