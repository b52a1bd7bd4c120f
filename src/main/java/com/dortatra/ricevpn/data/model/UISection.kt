package com.dortatra.ricevpn.data.model

/** The servers of one state, shown under one header. */
data class UISection(
    val state: String,
    val servers: List<VpnServer>,
)
