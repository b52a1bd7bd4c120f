/*
 * Keys each server by its state, so buildSections makes one section per distinct state.
 */
package com.dortatra.ricevpn.presentations.main.tab.location

import com.dortatra.ricevpn.data.model.VpnServer

object VpnServerStateSelector : (VpnServer) -> String {
  override fun invoke(server: VpnServer): String {
    return server.state
  }
}
