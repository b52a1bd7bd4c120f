/*
 * Retrofit suspend calls for server lists, favorites, IP lookup, the profile and account deletion,
 * with results wrapped in BaseResponse. The three paged listings take page, limit and os, plus
 * optional filters. Only packages carries the "unAuthorized:1" header.
 */
package com.dortatra.ricevpn.data.api

import com.dortatra.ricevpn.data.model.IpInfo
import com.dortatra.ricevpn.data.model.Tag
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.data.model.response.BaseResponse
import com.dortatra.ricevpn.data.model.response.PackageResponse
import com.dortatra.ricevpn.data.model.response.UserData
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserApi {
    /**
     * When ip is null, Retrofit leaves it out of the form body instead of sending it empty.
     */
    @FormUrlEncoded
    @POST("user/v4/server/best")
    suspend fun getBestConnectionServers(
        @Field("ip") ip: String?,
    ): BaseResponse<List<VpnServer>>

    @FormUrlEncoded
    @POST("user/v3/packages")
    @Headers("unAuthorized:1")
    suspend fun packages(@Field("os") os: String): BaseResponse<PackageResponse>

    @GET("user/v3/tags")
    suspend fun getTags(): BaseResponse<List<Tag>>

    /**
     * Retrofit leaves a null keyword, category or tag out of the query string, so passing null
     * applies no filter on that field.
     */
    @GET("user/v3/server")
    suspend fun getServers(
        @Query("keyword") keyword: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("os") os: String,
        @Query("category") category: String?,
        @Query("tag") tag: String?,
    ): BaseResponse<List<VpnServer>>

    /**
     * The converter that Retrofit is built with serializes the map as the request body; it is not
     * form-encoded.
     */
    @POST("user/v4/ip")
    suspend fun checkIP(@Body body: Map<String, String>): BaseResponse<List<IpInfo>>

    /**
     * Like removeFromFavorites and delete, this call returns Unit, so the caller sees only success
     * or a thrown error.
     */
    @POST("user/v2/addToFavorites/{id}")
    suspend fun addToFavorites(
        @Path("id") id: String
    )

    @DELETE("user/v2/removeFromFavorites/{id}")
    suspend fun removeFromFavorites(@Path("id") id: String)

    @GET("user/v3/server/favorite")
    suspend fun favorites(
        @Query("keyword") keyword: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("os") os: String,
    ): BaseResponse<List<VpnServer>>

    @GET("user/v3/profile")
    suspend fun profile(): BaseResponse<UserData>

    @DELETE("user/v2/delete")
    suspend fun delete()

    @GET("user/v3/server/staticip")
    suspend fun getStaticIpServers(
        @Query("keyword") keyword: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("os") os: String
    ): BaseResponse<List<VpnServer>>
}
