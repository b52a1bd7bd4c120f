/*
 * Session record read from JSON; id, sessionId and status are all nullable strings.
 */
package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName

data class SessionData(
    @SerializedName("id")
    val id: String?,
    @SerializedName("sessionId")
    val sessionId: String?,
    @SerializedName("status")
    val status: String?
)
