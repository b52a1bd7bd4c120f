/*
 * A promotion record parsed by Gson. toDate becomes a java.util.Date through Gson's configured
 * date format, while createdAt and fromDate stay raw strings.
 */
package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Promotion (
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("fromDate") val fromDate: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("packageId") val packageId: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("toDate") val toDate: Date?,
)
