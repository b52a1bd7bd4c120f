/*
 * Marks the session connected, stamping its start with elapsedRealtime, which clock changes don't
 * affect.
 */
package com.dortatra.ricevpn.core.manager

import android.os.SystemClock
import org.strongswan.android.logic.VpnStateService

suspend fun OpenVPNManagerImpl.onReceiveConnected() {
    connectedTime.value = SystemClock.elapsedRealtime()
    state.value = VpnStateService.State.CONNECTED
}
