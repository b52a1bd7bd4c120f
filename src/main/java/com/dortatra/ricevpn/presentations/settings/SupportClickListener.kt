package com.dortatra.ricevpn.presentations.settings

import android.view.View

/** The support screen's buttons: 0 is the toolbar's back, 1 is Send. */
class SupportClickListener(private val fragment: SupportFragment, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
            // Send opens the support channels (ticket, ticket list, live chat).
            1 -> SupportChannelsSheet().show(fragment.childFragmentManager, SupportChannelsSheet::class.java.name)
        }
    }
}
