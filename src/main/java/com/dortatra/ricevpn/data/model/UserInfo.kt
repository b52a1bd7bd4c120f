package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName

/** The account: anonymous until signed in, premium once a purchase is registered. */
data class UserInfo(
    @SerializedName("id") val id: String,
    @SerializedName("email") val email: String?,
    @SerializedName("isAnonymous") val isAnonymous: Boolean,
    @SerializedName("isPremium") val isPremium: Boolean,
)
