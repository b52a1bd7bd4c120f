package com.dortatra.ricevpn.data.model.response

import com.dortatra.ricevpn.data.model.UserInfo

import com.google.gson.annotations.SerializedName as b_2

/**
 * Returned after sign-in. Holds the token and the user it belongs to; neither field is nullable.
 */
data class AuthData(
    @b_2("token")
    val token: String,
    @b_2("user")
    val user: UserInfo
)
