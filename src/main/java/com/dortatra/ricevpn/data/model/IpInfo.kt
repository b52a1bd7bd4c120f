/*
 * Holds one IP lookup result; UserApi.checkIP returns a list of these. Gson fills each field from
 * the JSON key named in its SerializedName. Every field is nullable, so a key missing from the
 * response leaves that field null instead of failing. stub holds fixed sample values.
 */
package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName

data class IpInfo(
    @SerializedName("as") val asX: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("countryCode") val countryCode: String?,
    @SerializedName("isp") val isp: String?,
    @SerializedName("lat") val lat: Double?,
    @SerializedName("lon") val lon: Double?,
    @SerializedName("org") val org: String?,
    @SerializedName("query") val query: String?,
    @SerializedName("region") val region: String?,
    @SerializedName("regionName") val regionName: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("timezone") val timezone: String?,
    @SerializedName("zip") val zip: String?
) {
    companion object {
        /**
         * lazy builds the sample on the first read only, and every later read returns that same
         * instance.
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
