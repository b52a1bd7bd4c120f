/*
 * View holder for one server row. bind sets the title, the premium overlay, the favourite icon and
 * the selected state, and resets both click listeners, so every redraw reflects the current server
 * object.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.databinding.ItemLocationBinding

/** One server row: its name, the premium mark, the favourite button and the selection. */
class LocationsViewHolder(val binding: ItemLocationBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Inflates the row with attachToParent false; the RecyclerView attaches it.
     */
    constructor(parent: ViewGroup) : this(ItemLocationInflater(LayoutInflater.from(parent.context), parent, false))

    fun bind(server: VpnServer, selected: Boolean, onClick: (VpnServer) -> Unit, onFavorite: (VpnServer) -> Unit) {
        // Uses the state as the title when the server has no name.
        binding.tvTitle.text = server.name ?: server.state
        binding.imgOverlay.visibility = if (server.premium) View.VISIBLE else View.GONE
        binding.btnFavorite.setImageResource(
            if (server.isFavorited()) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off
        )
        binding.imgRight.isChecked = selected
        // Selected rows use BrandColor and the others use BackgroundItemColor, both resolved
        // through this holder.
        binding.root.setBackgroundColor(if (selected) BrandColor(this)() else BackgroundItemColor(this)())
        // Listeners are replaced on each bind so they capture the server now in this row, not one
        // from a recycled bind.
        binding.root.setOnClickListener { onClick(server) }
        binding.btnFavorite.setOnClickListener { onFavorite(server) }
    }
}
