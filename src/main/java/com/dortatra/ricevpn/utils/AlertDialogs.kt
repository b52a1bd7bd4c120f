/*
 * Builds and shows a titled message dialog in one call.
 */
package com.dortatra.ricevpn.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Plain message dialogs with one OK button. */
object AlertDialogs {
    /**
     * A null OK listener just closes the dialog; the shown dialog is returned so callers can
     * dismiss it.
     */
    fun show(activity: Activity, title: String, message: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
}
