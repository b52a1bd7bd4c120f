/*
 * Holds the token string and UserInfo that Gson reads from an auth payload.
 */
package com.dortatra.ricevpn.data.model.response

import com.dortatra.ricevpn.data.model.UserInfo

import com.google.gson.annotations.SerializedName

data class AuthData(
    @SerializedName("token")
    val token: String,
    @SerializedName("user")
    val user: UserInfo
)
