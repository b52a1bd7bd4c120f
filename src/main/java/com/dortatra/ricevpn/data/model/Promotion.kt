package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName as b_2
import java.util.Date

/**
 * toDate is parsed into a Date, while createdAt and fromDate stay raw strings.
 */
data class Promotion (
    @b_2("createdAt") val createdAt: String?,
    @b_2("discount") val discount: Int?,
    @b_2("fromDate") val fromDate: String?,
    @b_2("id") val id: String?,
    @b_2("packageId") val packageId: String?,
    @b_2("platform") val platform: String?,
    @b_2("toDate") val toDate: Date?,
)
