package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field may be null, including sessionId, so callers must check before use.
 */
data class SessionData(
    @b_2("id")
    val id: String?,
    @b_2("sessionId")
    val sessionId: String?,
    @b_2("status")
    val status: String?
)
