/*
 * Hides the keyboard and sends the view model a fresh server query when the keyboard's search
 * action fires; other editor actions pass through.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.dortatra.ricevpn.presentations.main.tab.location.GetServersAction
import com.dortatra.ricevpn.presentations.main.tab.location.TabStaticIpFragment

/** The static IP search: the search key loads the first page for the typed text. */
class SearchActionListener(private val fragment: TabStaticIpFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false leaves other actions to their default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        fragment.hideKeyboard()
        // Always page 1 of the non-favourite list, so a search leaves the favourites view and
        // restarts paging.
        fragment.tabViewModel accept GetServersAction(favorites = false, keyword = fragment.searchQuery(), page = 1)
        return true
    }
}
