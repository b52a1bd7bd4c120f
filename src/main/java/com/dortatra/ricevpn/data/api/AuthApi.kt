/*
 * Retrofit suspend calls that sign a device in, each POSTing form-encoded fields that always
 * include deviceId, with most results wrapped in BaseResponse. The anonymous, social and email OTP
 * calls add an "unAuthorized:1" header, while the two QR-code calls send none. Email sign-in takes
 * two calls in order: sendOTP, then verifyOTP with the same email, an id and the received code.
 */
package com.dortatra.ricevpn.data.api

import com.dortatra.ricevpn.data.model.response.AuthData
import com.dortatra.ricevpn.data.model.response.BaseResponse
import com.dortatra.ricevpn.data.model.response.OTPData
import com.dortatra.ricevpn.data.model.response.SessionData
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface AuthApi {
    @FormUrlEncoded
    @POST("user/v2/auth/anonymousUser")
    @Headers("unAuthorized:1")
    suspend fun anonymousUser(
        @Field("deviceId") deviceId: String
    ): BaseResponse<AuthData>

    @FormUrlEncoded
    @POST("user/v3/qrcode/verify")
    suspend fun verify(
        @Field("deviceId") deviceId: String,
        @Field("sessionId") sessionId: String
    ): BaseResponse<SessionData>

    /**
     * This call has no return type, so it yields Unit and any response body is dropped; an HTTP
     * error status still throws.
     */
    @FormUrlEncoded
    @POST("user/v3/qrcode/login")
    suspend fun qrCodeLogin(
        @Field("deviceId") deviceId: String,
        @Field("sessionId") sessionId: String
    )

    @FormUrlEncoded
    @POST("user/v2/auth/social")
    @Headers("unAuthorized:1")
    suspend fun social(
        @Field("deviceId") deviceId: String,
        @Field("token") token: String,
        @Field("type") type: String,
    ): BaseResponse<AuthData>

    @FormUrlEncoded
    @POST("user/v2/auth/otp/send")
    @Headers("unAuthorized:1")
    suspend fun sendOTP(
        @Field("deviceId") deviceId: String,
        @Field("email") email: String,
    ): BaseResponse<OTPData>

    @FormUrlEncoded
    @POST("user/v2/auth/otp/verify")
    @Headers("unAuthorized:1")
    suspend fun verifyOTP(
        @Field("deviceId") deviceId: String,
        @Field("email") email: String,
        @Field("id") id: String,
        @Field("code") code: String,
    ): BaseResponse<AuthData>

}
