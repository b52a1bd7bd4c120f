/*
 * Sends a stored exception to a view model as BaseError and then DoneEvent, the same order
 * transformLoading uses when a flow fails.
 */
package com.dortatra.ricevpn.core.base

import kotlinx.coroutines.CoroutineScope

class ExceptionEmitter(
    private val model: BaseViewModel,
    private val exception: Throwable
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.uiEvents.emit(BaseError(exception))
        model.uiEvents.emit(DoneEvent)
    }
}
