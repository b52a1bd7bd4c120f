/*
 * Handles a WireGuard failure by logging, showing a toast on the manager's context, then emitting
 * DISABLED so observers leave any connecting or connected state.
 */
package com.dortatra.ricevpn.core.manager

import com.dortatra.ricevpn.core.extension.AppLogger
import com.dortatra.ricevpn.core.extension.toast

import org.strongswan.android.logic.VpnStateService

internal suspend inline fun WireguardManagerImpl.reportException(throwable: Throwable) {
    AppLogger.logError(arrayOf<Any?>())

    context.toast("An error occurred while using the Wireguard protocol")
    stateFlow.emit(VpnStateService.State.DISABLED)
}
