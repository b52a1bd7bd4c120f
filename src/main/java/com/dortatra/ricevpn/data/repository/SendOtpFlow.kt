/*
 * Requests a one-time code for the email and emits the response data once.
 */
package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.response.OTPData
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<OTPData>.sendOTPFlow(repo: UserRepositoryImpl, email: String) {
    emit(repo.authApi.sendOTP(repo.appId, email).data)
}
