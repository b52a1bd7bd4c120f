/*
 * Only sets state to DISCONNECTING; nothing here stops the tunnel itself.
 */
package com.dortatra.ricevpn.core.manager

import org.strongswan.android.logic.VpnStateService

suspend fun OpenVPNManagerImpl.disconnect() {
    state.value = VpnStateService.State.DISCONNECTING
}
