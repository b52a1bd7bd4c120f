package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.UserInfo
import kotlinx.coroutines.flow.FlowCollector
import com.dortatra.ricevpn.core.extension.Logger
import com.dortatra.ricevpn.data.preferences.PreferenceKeys

internal suspend fun FlowCollector<UserInfo?>.getUserInfoFlow(repo: UserRepositoryImpl) {
    // A missing flag counts as logged out.
    val isLoggedIn = repo.preferences.read(PreferenceKeys.LOGGED_IN, false)
    Logger.tag("THREAD").log()
    // Logged-in users load their profile; everyone else gets an anonymous account.
    val response = if (!isLoggedIn) repo.createAnonymousUser() else repo.userApi.profile().data.user
    repo.userInfoFlow.value = response
    emit(response)
}
