package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field is nullable, so keys missing from the response leave null rather than failing.
 */
data class IpInfo(
    @b_2("as") val asX: String?,
    @b_2("city") val city: String?,
    @b_2("country") val country: String?,
    @b_2("countryCode") val countryCode: String?,
    @b_2("isp") val isp: String?,
    @b_2("lat") val lat: Double?,
    @b_2("lon") val lon: Double?,
    @b_2("org") val org: String?,
    @b_2("query") val query: String?,
    @b_2("region") val region: String?,
    @b_2("regionName") val regionName: String?,
    @b_2("status") val status: String?,
    @b_2("timezone") val timezone: String?,
    @b_2("zip") val zip: String?
) {
    companion object {
        /**
         * Fixed sample value, built once on first access and then shared by every caller.
         */
        val stub by lazy {
            IpInfo(
                asX = "AS7552 Viettel Group",
                city = "Hanoi",
                country = "Vietnam",
                countryCode = "VN",
                isp = "Viettel Corporation",
                lat = 21.0292,
                lon = 105.8526,
                org = "Viettel Group",
                query = "203.0.113.7",
                region = "HN",
                regionName = "Hanoi",
                status = "success",
                timezone = "Asia/Bangkok",
                zip = ""
            )
        }
    }
}
