/*
 * Starts an OpenVPN session from config bytes, publishing CONNECTING before the start call.
 */
package com.dortatra.ricevpn.core.manager

import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.stub.OpenVpnStarter
import org.strongswan.android.logic.VpnStateService

suspend fun OpenVPNManagerImpl.connect(data: ByteArray, vpnServer: VpnServer) {
    try {
        state.value = VpnStateService.State.CONNECTING
        OpenVpnStarter.start(context, data, vpnServer.country)
    } catch (e: Exception) {
        // Rolls state back so a failed start doesn't leave it at CONNECTING.
        state.value = VpnStateService.State.DISABLED
    }
}
