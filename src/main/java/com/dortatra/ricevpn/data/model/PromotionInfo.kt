package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/** A discount on one package, valid from fromDate to toDate. */
data class PromotionInfo(
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("fromDate") val fromDate: Date?,
    @SerializedName("id") val id: String?,
    @SerializedName("packageId") val packageId: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("toDate") val toDate: Date?,
)
