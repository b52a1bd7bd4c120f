package com.dortatra.ricevpn.data.model.response

import com.google.gson.annotations.SerializedName as b_2

/**
 * Generic wrapper around every payload. Only data is non-null; success is an Int, not a Boolean.
 */
class BaseResponse<T>(
    @b_2("data")
    val data: T,
    @b_2("message")
    val message: String?,
    @b_2("success")
    val success: Int?
)
