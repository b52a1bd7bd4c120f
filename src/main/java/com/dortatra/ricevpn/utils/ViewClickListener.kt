package com.dortatra.ricevpn.utils

import android.view.View
import androidx.fragment.app.Fragment

/** A click listener shared by several screens; [action] tells what a click does. */
class ViewClickListener(private val fragment: Fragment, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // A toolbar's back button: through the dispatcher, so back callbacks still apply.
            13 -> fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }
}
