package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.data.model.VpnServer

// Passes a picked server on to the adapter, but only while the holder has a callback set.
internal class ServerForwarder(
    private val holder: ViewHolder,
    private val adapter: ExpandableLocationsAdapter
) : (VpnServer) -> Unit {
    override fun invoke(server: VpnServer) {
        // The holder's own callback is never called. It only decides whether the adapter's
        // onServerClick receives the server.
        holder.serverCallback?.let {
            adapter.onServerClick.invoke(server)
        }
    }
}
