/*
 * Generic envelope Gson fills from JSON: the payload under data, plus a nullable message and a
 * nullable integer success field.
 */
package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName

class BaseResponse<T>(
    @SerializedName("data")
    val data: T,
    @SerializedName("message")
    val message: String?,
    @SerializedName("success")
    val success: Int?
)
