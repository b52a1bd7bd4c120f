/*
 * Flat list of server rows, each bound with whether its id equals the selected id. Row taps and
 * favourite taps go straight to the two callbacks given at construction.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.dortatra.ricevpn.data.model.VpnServer

/** A flat list of servers; the selected one is highlighted. */
class LocationsAdapter(
    private val clickListener: (VpnServer) -> Unit,
    private val addOrRemoveFavoriteAction: (VpnServer) -> Unit,
) : ListAdapter<VpnServer, LocationsViewHolder>(ServerDiff) {

    private var selectedId: String? = null

    /**
     * Ignores a repeated id. Otherwise it redraws every row, because the previous selection's
     * position is not tracked.
     */
    fun setSelectedId(id: String?) {
        if (id == selectedId) return
        selectedId = id
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LocationsViewHolder(parent)

    /**
     * Only the row whose id matches selectedId is drawn as selected; a null selectedId matches
     * only servers with a null id.
     */
    override fun onBindViewHolder(holder: LocationsViewHolder, position: Int) {
        val server = getItem(position)
        holder.bind(server, server.id == selectedId, clickListener, addOrRemoveFavoriteAction)
    }

    private object ServerDiff : DiffUtil.ItemCallback<VpnServer>() {
        /**
         * Rows are matched by server id, so a reloaded list keeps each row's identity.
         */
        override fun areItemsTheSame(oldItem: VpnServer, newItem: VpnServer) = oldItem.id == newItem.id
        // Favourites change servers in place, so only the same instance is taken as unchanged.
        override fun areContentsTheSame(oldItem: VpnServer, newItem: VpnServer) = oldItem === newItem
    }
}
