/*
 * Reads the stored token through the TokenInterceptor's preferences manager; the default is an
 * empty string.
 */
package com.dortatra.ricevpn.core.interceptor

import com.dortatra.ricevpn.data.preferences.PreferenceKeys

internal class TokenLoader(private val interceptor: TokenInterceptor) {
    suspend operator fun invoke(): String {
        return interceptor.preferencesManager.read<String>(PreferenceKeys.TOKEN, "")
    }

}
