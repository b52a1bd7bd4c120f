/*
 * Signs in with a social platform's access token, saves the token as authenticated, publishes the
 * user, and emits whether they are premium.
 */
package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.SocialEnum
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean?>.socialFlow(repo: UserRepositoryImpl, socialEnum: SocialEnum) {
    val response = repo.authApi.social(repo.appId, socialEnum.accessToken, socialEnum.socialPlatform).data
    repo.saveUser(accessToken = response.token, isAuth = true)
    repo.userInfoFlow.value = response.user
    emit(response.user.isPremium)
}
