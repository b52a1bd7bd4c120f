package com.dortatra.ricevpn.presentations.settings

import android.os.Bundle
import androidx.navigation.NavArgs

/** The maintenance screen's argument: when maintenance ends, in epoch milliseconds. */
data class ServerMaintenanceArgs(val endTime: Long) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ServerMaintenanceArgs(bundle.getLong("endTime"))
    }
}
