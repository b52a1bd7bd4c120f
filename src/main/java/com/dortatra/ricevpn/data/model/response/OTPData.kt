package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName as b_2

/**
 * Pairs the email with an id. Both strings are required, not nullable.
 */
data class OTPData(
    @b_2("email")
    val email: String,
    @b_2("id")
    val id: String
)
