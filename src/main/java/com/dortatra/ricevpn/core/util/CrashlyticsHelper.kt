package com.dortatra.ricevpn.core.util

import android.content.Context
import com.dortatra.ricevpn.core.extension.AppLogger
import com.dortatra.ricevpn.core.extension.toast

/** Crash reporting runs through the app's logger here; test sends a report to check the path. */
object CrashlyticsHelper {
    fun test(context: Context) {
        AppLogger.e(RuntimeException("Test crash report"))
        context.toast("Test crash report sent")
    }
}
