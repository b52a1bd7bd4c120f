/*
 * A Retrofit call that form-POSTs a store purchase (type, package name, subscription id and
 * purchase token) and gets back the updated UserInfo inside BaseResponse.
 */
package com.dortatra.ricevpn.data.api

import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.data.model.response.BaseResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PaymentApi {
    @FormUrlEncoded
    @POST("payment/v2/addReceipt")
    suspend fun addReceipt(
        @Field("type") type: String,
        @Field("packageName") packageName: String,
        @Field("subscriptionId") subscriptionId: String,
        @Field("purchaseToken") purchaseToken: String
    ): BaseResponse<UserInfo>
}
