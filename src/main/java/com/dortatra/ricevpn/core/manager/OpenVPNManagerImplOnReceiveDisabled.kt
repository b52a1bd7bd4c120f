/*
 * Marks the session disabled and resets the connected timestamp to 0.
 */
package com.dortatra.ricevpn.core.manager

import org.strongswan.android.logic.VpnStateService

suspend fun OpenVPNManagerImpl.onReceiveDisabled() {
    connectedTime.value = 0L
    state.value = VpnStateService.State.DISABLED
}
