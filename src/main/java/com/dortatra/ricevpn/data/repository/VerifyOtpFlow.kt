/*
 * Checks a one-time code for the email, saves the returned token as authenticated, publishes the
 * user, then emits their premium flag.
 */
package com.dortatra.ricevpn.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean?>.verifyOTPFlow(repo: UserRepositoryImpl, email: String, id: String, code: String) {
    val response = repo.authApi.verifyOTP(repo.appId, email, id, code).data
    repo.saveUser(accessToken = response.token, isAuth = true)
    repo.userInfoFlow.value = response.user
    emit(response.user.isPremium)
}
