/*
 * Pairs an email with an id, both read as non-null strings.
 */
package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName

data class OTPData(
    @SerializedName("email")
    val email: String,
    @SerializedName("id")
    val id: String
)
