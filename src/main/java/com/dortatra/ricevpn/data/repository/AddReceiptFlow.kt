/*
 * Sends a purchase receipt to the payment API, stores the returned user data as the current user,
 * then emits Unit.
 */
package com.dortatra.ricevpn.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.addReceiptFlow(repo: UserRepositoryImpl, subId: String, purchaseToken: String) {
    val response = repo.paymentApi.addReceipt("google", "YOUR_APP_PACKAGE_NAME", subId, purchaseToken)
    repo.userInfoFlow.value = response.data
    emit(Unit)
}
