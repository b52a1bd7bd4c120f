package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName as b_2

/** One subscription plan; packageId is the store's product id. */
data class Iap(
    @b_2("createdAt") val createdAt: String?,
    @b_2("discount") val discount: Int?,
    @b_2("isBest") val isBest: Boolean?,
    @b_2("id") val id: String?,
    @b_2("duration") val duration: Int?,
    @b_2("type") val type: String?,
    @b_2("packageId") val packageId: String?,
    @b_2("name") val name: String?,
    @b_2("platform") val platform: String?,
    @b_2("freeTrialDay") val freeTrialDay: Int?,
)
