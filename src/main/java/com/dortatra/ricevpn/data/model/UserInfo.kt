package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName as b_2

/** The account: anonymous until signed in, premium once a purchase is registered. */
data class UserInfo(
    @b_2("id") val id: String,
    @b_2("email") val email: String?,
    @b_2("isAnonymous") val isAnonymous: Boolean,
    @b_2("isPremium") val isPremium: Boolean,
)
