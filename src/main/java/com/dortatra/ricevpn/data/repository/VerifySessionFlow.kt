package com.dortatra.ricevpn.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Any?>.verifySessionFlow(repo: UserRepositoryImpl, id: String) {
    // Emits the response data untyped and stores no token or user.
    val response = repo.authApi.verify(repo.appId, id).data
    emit(response)
}
