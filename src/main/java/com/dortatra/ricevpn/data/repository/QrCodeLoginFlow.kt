/*
 * Sends a QR code login request, ignores its response, then emits Unit.
 */
package com.dortatra.ricevpn.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.qrCodeLoginFlow(repo: UserRepositoryImpl, id: String) {
    repo.authApi.qrCodeLogin(repo.appId, id)
    emit(Unit)
}
