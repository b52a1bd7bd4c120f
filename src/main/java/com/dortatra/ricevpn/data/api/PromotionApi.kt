/*
 * A Retrofit GET that passes the platform as a query parameter, sends the "unAuthorized:1" header,
 * and returns a PromotionInfo list wrapped in BaseResponse.
 */
package com.dortatra.ricevpn.data.api

import com.dortatra.ricevpn.data.model.PromotionInfo
import com.dortatra.ricevpn.data.model.response.BaseResponse
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface PromotionApi {
    @GET("promotion/v2/get")
    @Headers("unAuthorized:1")
    suspend fun getPromotion(
        @Query("platform") platform: String,
    ): BaseResponse<List<PromotionInfo>>
}
