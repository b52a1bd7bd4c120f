/*
 * Verifies a session id with the auth API and emits the raw response data.
 */
package com.dortatra.ricevpn.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Any?>.verifySessionFlow(repo: UserRepositoryImpl, id: String) {
    emit(repo.authApi.verify(repo.appId, id).data)
}
