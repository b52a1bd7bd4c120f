package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName

/** One subscription plan; packageId is the store's product id. */
data class Iap(
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("isBest") val isBest: Boolean?,
    @SerializedName("id") val id: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("type") val type: String?,
    @SerializedName("packageId") val packageId: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("freeTrialDay") val freeTrialDay: Int?,
)
