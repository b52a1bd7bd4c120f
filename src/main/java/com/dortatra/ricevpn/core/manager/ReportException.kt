package com.dortatra.ricevpn.core.manager

import com.dortatra.ricevpn.AppLogger

import org.slf4j.helpers.c_2
import org.strongswan.android.logic.VpnStateService

internal suspend inline fun WireguardManagerImpl.reportException(throwable: Throwable) {
    throwable.localizedMessage
    AppLogger.logError(arrayOf<Any?>())

    c_2.A(context, "An error occurred while using the Wireguard protocol")
    // Any reported failure leaves the state DISABLED, whatever it was before.
    stateFlow.emit(VpnStateService.State.DISABLED)
}
