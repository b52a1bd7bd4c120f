package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName as b_2

/**
 * Lists maintenance state as configuration entries, one or more; the list itself is not nullable.
 */
data class UnderMaintenance(
    @b_2("configurations")
    val configurations: List<Configuration>
) {
    /**
     * Each entry carries its own os, maintenance flag and endTime held as an Int.
     */
    data class Configuration(
        @b_2("end_time")
        val endTime: Int,
        @b_2("os")
        val os: String,
        @b_2("under_maintenance")
        val underMaintenance: Boolean
    )
}
