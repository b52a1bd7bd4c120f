package com.dortatra.ricevpn.core.interceptor

import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.google.gson.JsonParser
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/** A failed call, with the server's message and HTTP code. */
class ApiException(val code: Int, message: String) : IOException(message)

/**
 * Keeps a token the server renews (header New-Token) and turns an error reply into an
 * ApiException that carries the server's message.
 */
@Singleton
class ApiExceptionInterceptor @Inject constructor(
    val preferencesManager: PreferencesManager
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        response.header(NEW_TOKEN)?.takeIf { it.isNotEmpty() }?.let { newToken ->
            runBlocking { TokenSaver(this@ApiExceptionInterceptor, newToken)() }
        }
        if (response.isSuccessful) return response
        val body = response.body()?.string().orEmpty()
        response.close()
        val message = try {
            JsonParser().parse(body).asJsonObject.get("message")?.asString
        } catch (e: RuntimeException) {
            null
        }
        throw ApiException(response.code(), message ?: "HTTP ${response.code()}")
    }

    companion object {
        const val NEW_TOKEN = "New-Token"
    }
}
