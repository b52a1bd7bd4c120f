/*
 * A server tag from the API; it is Serializable, like VpnServer.
 */
package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Tag(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
) : Serializable
