/*
 * Turns a protocol index into ProtocolEnum, swaps IKEv2 for OpenVPN on Android 14+, stores it and
 * calls LoggerFactory.auto().
 */
package com.dortatra.ricevpn.core.manager

import android.os.Build
import com.dortatra.ricevpn.core.extension.LoggerFactory
import com.dortatra.ricevpn.data.model.ProtocolEnum

fun ProtocolManager.handleProtocolIndex(index: Int) {
    // An index outside entries throws before protocol is changed.
    var newProtocol = ProtocolEnum.entries[index]

    // IKEv2 falls back to OpenVPN on Android 14 and newer
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        if(newProtocol == ProtocolEnum.IKEv2){
            newProtocol = ProtocolEnum.OpenVPN
        }
    }


    protocol = newProtocol
    LoggerFactory.auto()
}
