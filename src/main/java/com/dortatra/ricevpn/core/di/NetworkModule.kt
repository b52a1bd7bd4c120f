/*
 * Hilt module that builds a single Gson, OkHttp client and Retrofit, then one API interface per
 * service from that Retrofit. Requests pass through the token and error interceptors. Responses
 * are read with a Gson that converts Date through DateTypeAdapter.
 */
package com.dortatra.ricevpn.core.di

import android.content.Context
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.interceptor.ApiExceptionInterceptor
import com.dortatra.ricevpn.core.interceptor.TokenInterceptor
import com.dortatra.ricevpn.core.util.DateTypeAdapter
import com.dortatra.ricevpn.data.api.AuthApi
import com.dortatra.ricevpn.data.api.PaymentApi
import com.dortatra.ricevpn.data.api.PromotionApi
import com.dortatra.ricevpn.data.api.UserApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /** System property that overrides the api_base_url setting (the local stand-in sets it). */
    const val BASE_URL_PROPERTY = "ricevpn.api.baseUrl"

    @Provides
    @Singleton
    fun provideGson(): Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTypeAdapter())
        .create()

    /**
     * Application interceptors run in the order added, so the token interceptor sees each request
     * before the exception interceptor. A connection waits up to 15 s, and each read waits up to
     * 30 s.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        tokenInterceptor: TokenInterceptor,
        apiExceptionInterceptor: ApiExceptionInterceptor,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(tokenInterceptor)
        .addInterceptor(apiExceptionInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideRetrofit(@ApplicationContext context: Context, client: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    /**
     * Each API shares the one Retrofit, and so the same base URL, client and converter.
     */
    @Provides
    @Singleton
    fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

    @Provides
    @Singleton
    fun provideUserApi(retrofit: Retrofit): UserApi = retrofit.create(UserApi::class.java)

    @Provides
    @Singleton
    fun providePaymentApi(retrofit: Retrofit): PaymentApi = retrofit.create(PaymentApi::class.java)

    @Provides
    @Singleton
    fun providePromotionApi(retrofit: Retrofit): PromotionApi = retrofit.create(PromotionApi::class.java)
}
