package com.dortatra.ricevpn.core.interceptor

import com.dortatra.ricevpn.data.preferences.PreferencesManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the stored token as a Bearer Authorization on every call, except those marked with the
 * header unAuthorized:1, which only loses the marker.
 */
@Singleton
class TokenInterceptor @Inject constructor(
    val preferencesManager: PreferencesManager
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(UNAUTHORIZED) != null) {
            return chain.proceed(request.newBuilder().removeHeader(UNAUTHORIZED).build())
        }
        val token = runBlocking { TokenLoader(this@TokenInterceptor)() }
        val builder = request.newBuilder()
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        return chain.proceed(builder.build())
    }

    companion object {
        const val UNAUTHORIZED = "unAuthorized"
    }
}
