package com.dortatra.ricevpn.data.model.response

import com.dortatra.ricevpn.data.model.UserInfo

import com.google.gson.annotations.SerializedName as b_2

/**
 * Wraps a non-null UserInfo under the "user" key, as AuthData does but without a token.
 */
data class UserData(
    @b_2("user")
    val user: UserInfo
)
