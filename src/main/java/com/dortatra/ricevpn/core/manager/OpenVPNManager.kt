/*
 * The OpenVPN connection's state and its connected-since time, as StateFlows, for a lifecycle
 * observer.
 */
package com.dortatra.ricevpn.core.manager

import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.flow.StateFlow
import org.strongswan.android.logic.VpnStateService

interface OpenVPNManager : LifecycleObserver {
    val state: StateFlow<VpnStateService.State>
    val connectedAt: StateFlow<Long>
}
