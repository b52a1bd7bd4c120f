/*
 * Builds the exit sheet binding by inflating sheet_exit_app, then looking up btn_cancel and
 * btn_exit, in that order, as TextViews under a LinearLayout root.
 */
package com.dortatra.ricevpn.presentations.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dortatra.ricevpn.R
import androidx.viewbinding.ViewBindings
import com.dortatra.ricevpn.databinding.SheetExitAppBinding

// Inflates the exit sheet and reports the first required child view that is missing.
internal object SheetExitAppInflater : (LayoutInflater, ViewGroup?, Boolean) -> SheetExitAppBinding {
    override fun invoke(
        inflater: LayoutInflater,
        group: ViewGroup?,
        attachToParent: Boolean
    ): SheetExitAppBinding {
        // Inflated detached so the returned view is the layout root itself; it joins the group
        // only when attachToParent is true, and then the group must be non-null.
        val rootView: View = inflater.inflate(R.layout.sheet_exit_app, group, false)
        if (attachToParent) {
            group!!.addView(rootView)
        }
        // id names the lookup that failed: if btn_cancel is found but btn_exit is not, id becomes
        // btn_exit before the throw.
        var id = R.id.btn_cancel
        val btnCancel = ViewBindings.findChildViewById<TextView>(rootView, id)
        if (btnCancel != null) {
            val exitId = R.id.btn_exit
            val btnExit = ViewBindings.findChildViewById<TextView>(rootView, exitId)
            if (btnExit != null) {
                return SheetExitAppBinding(
                    rootView as LinearLayout,
                    btnCancel,
                    btnExit
                )
            }
            id = exitId
        }
        val resourceName = rootView.getResources().getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
