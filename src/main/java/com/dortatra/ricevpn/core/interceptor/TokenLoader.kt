package com.dortatra.ricevpn.core.interceptor

import preferences.PreferenceKeys

internal class TokenLoader(private val interceptor: TokenInterceptor) {
    suspend operator fun invoke(): String {
        return interceptor.preferencesManager.read<String>(PreferenceKeys.TOKEN, "")
    }

}
