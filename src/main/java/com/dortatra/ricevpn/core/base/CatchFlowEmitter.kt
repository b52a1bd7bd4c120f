/*
 * Error callback that logs a throwable, then reports it as BaseError on the given view model's
 * event flow.
 */
package com.dortatra.ricevpn.core.base

import com.dortatra.ricevpn.core.extension.AppLogger

class CatchFlowEmitter<T>(
    private val model: BaseViewModel
){
    suspend operator fun invoke(it: Throwable) {
        AppLogger.e(it)
        this.model.uiEvents.emit(BaseError(it))
    }
}
