/*
 * Lists maintenance settings read from the configurations key, one entry per configuration.
 */
package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName

data class UnderMaintenance(
    @SerializedName("configurations")
    val configurations: List<Configuration>
) {
    /**
     * Maps end_time to an integer endTime, os to a string, and under_maintenance to a boolean.
     */
    data class Configuration(
        @SerializedName("end_time")
        val endTime: Int,
        @SerializedName("os")
        val os: String,
        @SerializedName("under_maintenance")
        val underMaintenance: Boolean
    )
}
