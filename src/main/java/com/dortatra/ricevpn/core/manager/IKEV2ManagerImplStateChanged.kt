/*
 * Handles one strongSwan state change. It logs the state, emits the connection start time, then
 * emits the state itself.
 */
package com.dortatra.ricevpn.core.manager

import android.os.SystemClock
import com.dortatra.ricevpn.core.extension.LoggerFactory
import org.strongswan.android.logic.VpnStateService

internal class IKEV2ManagerImplStateChanged(
    private val manager: IKEV2ManagerImpl,
    private val state: VpnStateService.State?
) {
    suspend operator fun invoke(){
        LoggerFactory.tag("IKEV2Manager").e("$state")
        // Only CONNECTED records elapsedRealtime, the time since boot. Every other state, null
        // included, resets connectedAt to 0L.
        if (state === VpnStateService.State.CONNECTED) {
            manager.connectedAt.emit( SystemClock.elapsedRealtime())
        } else {
            manager.connectedAt.emit(0L)
        }
        manager.vpnState.emit(state)
    }

}
