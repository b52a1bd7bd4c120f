/*
 * Writes newToken under the token preference key through the ApiExceptionInterceptor's preferences
 * manager when invoked.
 */
package com.dortatra.ricevpn.core.interceptor

import com.dortatra.ricevpn.data.preferences.PreferenceKeys

internal class TokenSaver(
    private val interceptor: ApiExceptionInterceptor,
    private val newToken: String
) {

    suspend operator fun invoke() {
        interceptor.preferencesManager
            .write(PreferenceKeys.TOKEN, newToken)
    }

}
