/*
 * Describes purchasable packages as Gson reads them: an optional list of Iap entries, an optional
 * ikamePurchase flag and an optional list of PromotionInfo. A companion exposes a fixed instance,
 * so callers can have package data without any parsed response.
 */
package com.dortatra.ricevpn.data.model.response

import com.dortatra.ricevpn.data.model.Iap
import com.dortatra.ricevpn.data.model.PromotionInfo

import com.google.gson.annotations.SerializedName

import com.dortatra.ricevpn.core.util.parseIsoDate

/**
 * Every field is nullable, so callers must handle a payload that omits any of the three keys.
 */
data class PackageResponse(
    @SerializedName("iap")
    val iap: List<Iap>?,
    @SerializedName("ikamePurchase")
    val ikamePurchase: Boolean?,
    @SerializedName("promotion")
    val promotion: List<PromotionInfo>?,
) {
    /**
     * Because stub is lazy, the lists and both parseIsoDate calls run once on first access, and
     * later reads return that same instance.
     */
    companion object {
        // Fixed sample packages and promotion
        val stub by lazy {
            // The three Iap entries differ only in the boolean, the integer, both labels and the
            // product id; the yearly entry alone passes true, while the promotion's dates are
            // parsed rather than passed as text.
            PackageResponse(
                listOf(
                    Iap(
                        "2023-07-20T14:26:44.194Z",
                        0,
                        false,
                        "64b94a6648b80b8ba8c3a401",
                        1,
                        "monthly",
                        "publisher.ik.app.ralnoria.month",
                        "Monthly",
                        "android",
                        0
                    ),
                    Iap(
                        "2023-07-20T14:26:44.194Z",
                        0,
                        true,
                        "64b94a6648b80b8ba8c3a401",
                        12,
                        "yearly",
                        "publisher.ik.app.ralnoria.yearly",
                        "Yearly",
                        "android",
                        0
                    ),
                    Iap(
                        "2023-07-20T14:26:44.194Z",
                        0,
                        false,
                        "64b94a6648b80b8ba8c3a401",
                        3,
                        "6 months",
                        "publisher.ik.app.ralnoria.6month",
                        "6 months",
                        "android",
                        0
                    )
                ),
                true,
                listOf(
                    PromotionInfo(
                        "2023-11-09T07:51:38.869Z",
                        50,
                        parseIsoDate("2024-10-20T00:00:00.000Z"),
                        "654c8fa211c6a94d06475130",
                        "publisher.ik.promo.app.ralnoria.yearly",
                        "android",
                        parseIsoDate("2024-12-31T00:00:00.000Z")
                    )
                )
            )
        }
    }
}
