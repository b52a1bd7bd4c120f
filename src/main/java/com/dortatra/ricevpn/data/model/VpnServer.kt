package com.dortatra.ricevpn.data.model

import com.google.gson.Gson
import com.wireguard.android.backend.Tunnel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One VPN server as the server lists give it: where it is, how to reach it for each protocol
 * (IKEv2 account and CA, WireGuard or OpenVPN config text) and whether it needs premium.
 */
data class VpnServer(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("countryCode") val countryCode: String?,
    @SerializedName("state") val state: String,
    @SerializedName("category") val category: String?,
    @SerializedName("ipAddress") val ipAddress: String,
    @SerializedName("username") val username: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("caFile") val caFile: String?,
    @SerializedName("config") val config: String?,
    @SerializedName("premium") val premium: Boolean,
    @SerializedName("isFavorite") var favorite: Boolean?,
) : Serializable, Tunnel {
    /** Position among the neighbouring servers of the same state. */
    var index: Int = 0

    fun isFavorited(): Boolean = favorite == true

    fun setFavorited(favorited: Boolean) {
        favorite = favorited
    }

    fun toJson(gson: Gson): String = gson.toJson(this)
}
