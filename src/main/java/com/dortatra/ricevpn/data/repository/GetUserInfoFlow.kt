package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.data.preferences.PreferencesDataStore
import com.dortatra.ricevpn.data.preferences.getValue
import kotlinx.coroutines.flow.FlowCollector
import com.dortatra.ricevpn.core.extension.Logger
import com.dortatra.ricevpn.data.preferences.PreferenceKeys

internal suspend fun FlowCollector<UserInfo?>.getUserInfoFlow(repo: UserRepositoryImpl) {
    // The cast throws ClassCastException for any other preferences type; a missing flag counts as
    // logged out.
    val isLoggedIn = (repo.preferences as PreferencesDataStore).getValue(PreferenceKeys.LOGGED_IN, false)
    Logger.tag("THREAD").log()
    // Logged-in users load their profile; everyone else gets an anonymous account.
    val response = if (!isLoggedIn) repo.createAnonymousUser() else repo.userApi.profile().data.user
    repo.userInfoFlow.value = response
    emit(response)
}
