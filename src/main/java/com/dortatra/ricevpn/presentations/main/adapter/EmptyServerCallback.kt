/*
 * Server callback that ignores the given VpnServer and does nothing.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.data.model.VpnServer

internal object EmptyServerCallback : (VpnServer) -> Unit {
    override fun invoke(server: VpnServer) = Unit
}
