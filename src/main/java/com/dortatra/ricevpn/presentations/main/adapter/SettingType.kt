/*
 * Lists the settings screen entries, each with a title string, a background drawable and a content
 * visibility flag. The four header entries use backgroundItem 0, and the rows in each section run
 * top, middle by default, then bottom, which picks the drawable each row gets.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.R

enum class SettingType(
    val title: Int,
    val backgroundItem: Int = R.drawable.background_item_middle,
    val contentVisibility: Boolean = false
) {
    Person(title = R.string.personal_information, backgroundItem = 0),
    /**
     * Email and Account are the only entries that set contentVisibility to true.
     */
    Email(
        title = R.string.email,
        backgroundItem = R.drawable.background_item_top,
        contentVisibility = true
    ),
    Account(
        title = R.string.account,
        backgroundItem = R.drawable.background_item_bottom,
        contentVisibility = true
    ),
    Configuration(title = R.string.configuration, backgroundItem = 0),
    VpnProtocols(
        title = R.string.vpn_protocols, backgroundItem = R.drawable.background_item_top
    ),
    /**
     * KillSwitch and ThreatManager take the middle background and hidden content from the
     * defaults.
     */
    KillSwitch(title = R.string.kill_switch),
    ThreatManager(title = R.string.threat_manager),
    /**
     * Passed by position, the second argument fills backgroundItem.
     */
    ScanQrCode(
        title = R.string.scan_qr_code_to_log_in,
        R.drawable.background_item_bottom
    ),
    Information(title = R.string.information, backgroundItem = 0),
    Language(title = R.string.language, R.drawable.background_item_top),
    Share(title = R.string.share_vpn_rice),
    Rate(title = R.string.rate_on_play_store, R.drawable.background_item_bottom),
    Legal(title = R.string.legal, backgroundItem = 0),
    Terms(title = R.string.terms_of_usage, R.drawable.background_item_top),
    PrivatePolicy(title = R.string.private_policy, R.drawable.background_item_bottom);

    // Section headers use view type 0, all other rows use 1.
    val viewType: Int
        get() = when (this) {
            Person, Information, Legal,
            Configuration -> 0
            else -> 1
        }

    companion object {
        internal val diff = SettingDiffCallback(1)
    }
}
