/*
 * WireGuard connection state and connected-since time, as StateFlows that ProtocolManager reads.
 */
package com.dortatra.ricevpn.core.manager

import kotlinx.coroutines.flow.StateFlow
import org.strongswan.android.logic.VpnStateService

interface WireguardManager {
    val stateFlow: StateFlow<VpnStateService.State>
    val connectedAt: StateFlow<Long>
}
