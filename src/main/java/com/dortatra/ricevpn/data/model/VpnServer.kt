package com.dortatra.ricevpn.data.model

import com.google.gson.Gson
import com.wireguard.android.backend.Tunnel
import com.google.gson.annotations.SerializedName as b_2
import java.io.Serializable

/**
 * One VPN server as the server lists give it: where it is, how to reach it for each protocol
 * (IKEv2 account and CA, WireGuard or OpenVPN config text) and whether it needs premium.
 */
data class VpnServer(
    @b_2("id") val id: String,
    @b_2("name") val name: String?,
    @b_2("country") val country: String?,
    @b_2("countryCode") val countryCode: String?,
    @b_2("state") val state: String,
    @b_2("category") val category: String?,
    @b_2("ipAddress") val ipAddress: String,
    @b_2("username") val username: String?,
    @b_2("password") val password: String?,
    @b_2("caFile") val caFile: String?,
    @b_2("config") val config: String?,
    @b_2("premium") val premium: Boolean,
    @b_2("isFavorite") var favorite: Boolean?,
) : Serializable, Tunnel {
    /** Position among the neighbouring servers of the same state. */
    var index: Int = 0

    fun isFavorited(): Boolean = favorite == true

    fun setFavorited(favorited: Boolean) {
        favorite = favorited
    }

    fun toJson(gson: Gson): String = gson.toJson(this)
}
