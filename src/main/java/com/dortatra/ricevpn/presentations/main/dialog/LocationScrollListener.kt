package com.dortatra.ricevpn.presentations.main.dialog

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.presentations.main.tab.location.GetServersAction
import com.dortatra.ricevpn.presentations.main.tab.location.TabStaticIpFragment

/** Asks for the static IP list's next page once the last rows come into view. */
class LocationScrollListener(
    private val recyclerView: RecyclerView,
    private val fragment: TabStaticIpFragment,
) : RecyclerView.OnScrollListener() {
    /** The state the last request was made from: one request per loaded page. */
    private var requestedFrom: Any? = null

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = this.recyclerView.layoutManager as? LinearLayoutManager ?: return
        val state = fragment.tabViewModel.state.value
        if (dy > 0 && state.hasNextPage && layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 3 &&
            state !== requestedFrom
        ) {
            requestedFrom = state
            fragment.tabViewModel accept GetServersAction(state.isFavorite, state.keyword, state.currentPage + 1)
        }
    }
}
