package com.dortatra.ricevpn.presentations.main

import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.Iap
import com.dortatra.ricevpn.data.model.PromotionInfo
import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.data.model.VpnServer
import org.strongswan.android.logic.VpnStateService

/** What the main screen and its tabs show, shared through MainViewModel. */
data class MainUiState(
    val userInfo: UserInfo?,
    val refuse: Boolean,
    val connection: BestEnum,
    val server: VpnServer?,
    val promotion: PromotionInfo?,
    val isLocationSegmentChecked: Boolean,
    val iaps: List<Iap>,
    val search: String?,
    val vpnState: VpnStateService.State = VpnStateService.State.DISABLED,
) {
    // The same fields under the names the screens read them
    val best get() = connection
    val selectedBest get() = connection
    val selectedServer get() = server
    val preferredServer get() = server
    val iapList get() = iaps
    /** The VPN server's IP while connected; null (the device's own IP) otherwise. */
    val ip get() = server?.ipAddress?.takeIf { vpnState == VpnStateService.State.CONNECTED }
    /** The user refused to rate the app: after connecting, the upgrade offer shows instead. */
    val isExpert get() = refuse
}

/** The bottom navigation's tabs, in page order. */
enum class Tab(val tabId: Int, val titleRes: Int) {
    Home(R.id.tab_home, R.string.tab_home),
    Locations(R.id.tab_locations, R.string.tab_locations),
    Detail(R.id.tab_detail, R.string.tab_detail),
    Expert(R.id.tab_expert, R.string.tab_expert),
    Profile(R.id.tab_profile, R.string.tab_profile),
}
