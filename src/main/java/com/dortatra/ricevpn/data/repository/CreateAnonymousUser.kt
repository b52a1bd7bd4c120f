/*
 * Creates an anonymous account, saves its token as not authenticated, and returns the account's
 * user.
 */
package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.UserInfo

internal suspend fun UserRepositoryImpl.createAnonymousUser(): UserInfo? {
    val authData = authApi.anonymousUser(appId).data
    saveUser(accessToken = authData.token, isAuth = false)
    return authData.user
}
