/*
 * Raises a WireGuard tunnel for one server; CONNECTED is emitted only after setState returns and
 * the server and start time are stored, so observers see a recorded connection.
 */
package com.dortatra.ricevpn.core.manager

import android.os.SystemClock

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.dortatra.ricevpn.data.model.VpnServer

import org.strongswan.android.logic.VpnStateService

internal suspend inline fun WireguardManagerImpl.connectTunnel(vpnServer: VpnServer) {
    stateFlow.emit(VpnStateService.State.CONNECTING)
    val backend = backendProvider.awaitBackend() as GoBackend
    backend.setState(
        Tunnel.State.UP,
        vpnServer,
        vpnServer.config
    )

    // Track the active server and connection start time
    connectedServer = vpnServer
    // Monotonic clock, so wall-clock changes don't shift the start time.
    connectedSinceFlow.emit(SystemClock.elapsedRealtime())
    stateFlow.emit(VpnStateService.State.CONNECTED)
}
