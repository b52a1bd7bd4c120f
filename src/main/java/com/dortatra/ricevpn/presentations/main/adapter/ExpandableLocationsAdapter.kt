/*
 * Outer list of server sections, one per state, each row holding its own nested LocationsAdapter.
 * Expansion is tracked by state name in a set, and a tap on a header toggles it and redraws that
 * row. The selected server id is passed down to every nested adapter on bind. selectedPosition
 * records which section last drew the selected server.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.data.event.AppEvents
import com.dortatra.ricevpn.data.model.UISection
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.databinding.ItemLocationExpandableBinding

/** One section per state; a tap on its header shows or hides its servers. */
class ExpandableLocationsAdapter(
    val lifecycle: Lifecycle,
    private val appEvents: AppEvents,
    val onServerClick: (VpnServer) -> Unit,
) : ListAdapter<UISection, ViewHolder>(SectionDiff) {

    /** Setting it redraws the row holding the new id; the caller redraws the old one. */
    var selectedId: String? = null
        set(value) {
            // Only the section containing the new id is redrawn; if no section contains it,
            // nothing is notified.
            field = value
            val position = currentList.indexOfFirst { s -> s.servers.any { it.id == value } }
            if (position >= 0) notifyItemChanged(position)
        }

    /** The position last drawn as holding the selected server, else NO_POSITION. */
    var selectedPosition: Int = RecyclerView.NO_POSITION
        /**
         * Updated only in onBindViewHolder, so it reflects what was last drawn rather than the
         * latest setter call.
         */
        private set

    /**
     * Keyed by state name rather than position, so expansion survives list updates that reorder
     * sections.
     */
    private val expanded = mutableSetOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(ItemLocationExpandableInflater(LayoutInflater.from(parent.context), parent, false))
        // The nested adapter is created once per holder and reused across binds; only its list and
        // selection change on each bind.
        holder.binding.rvServers.adapter = LocationsAdapter(ServerForwarder(holder, this), EmptyServerCallback)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val section = getItem(position)
        holder.serverCallback = onServerClick
        // If section 3 holds the selected id, selectedPosition becomes 3. If section 3 is later
        // rebound without it, selectedPosition falls back to NO_POSITION, while other positions
        // leave it alone.
        if (section.servers.any { it.id == selectedId }) selectedPosition = position
        else if (selectedPosition == position) selectedPosition = RecyclerView.NO_POSITION
        with(holder.binding) {
            tvTitle.text = section.state
            rvServers.visibility = if (section.state in expanded) View.VISIBLE else View.GONE
            (rvServers.adapter as LocationsAdapter).apply {
                submitList(section.servers)
                setSelectedId(selectedId)
            }
            root.setOnClickListener {
                // remove returns true when the section was open, which collapses it. Otherwise the
                // section is added and the ClickCountry event is sent, so events are sent only on
                // expand.
                if (!expanded.remove(section.state)) {
                    expanded.add(section.state)
                    appEvents.send(AppEvents.Event.ClickCountry, mapOf("state" to section.state))
                }
                // Uses the holder's current position rather than the captured one, in case rows
                // have moved since binding.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }

    /**
     * Sections are matched by state name, and their contents are compared with equals.
     */
    private object SectionDiff : DiffUtil.ItemCallback<UISection>() {
        override fun areItemsTheSame(oldItem: UISection, newItem: UISection) = oldItem.state == newItem.state
        override fun areContentsTheSame(oldItem: UISection, newItem: UISection) = oldItem == newItem
    }
}

/**
 * serverCallback is reassigned to onServerClick on every bind.
 */
class ViewHolder(val binding: ItemLocationExpandableBinding) : RecyclerView.ViewHolder(binding.root) {
    var serverCallback: ((VpnServer) -> Unit)? = null
}
