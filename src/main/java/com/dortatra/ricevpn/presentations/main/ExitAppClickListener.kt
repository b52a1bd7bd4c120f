package com.dortatra.ricevpn.presentations.main

import android.view.View

/** The exit sheet's buttons: 0 cancels (closes the sheet), 1 exits the app. */
class ExitAppClickListener(private val sheet: ExitAppSheet, private val which: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (which == 1) sheet.requireActivity().finish() else sheet.dismiss()
    }
}
