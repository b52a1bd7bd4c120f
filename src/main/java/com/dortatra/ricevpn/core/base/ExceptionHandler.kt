package com.dortatra.ricevpn.core.base

import androidx.lifecycle.viewModelScope
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/** Turns an uncaught coroutine failure into BaseError then DoneEvent on the model's uiEvents. */
class ExceptionHandler(private val model: BaseViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model.viewModelScope.launch { ExceptionEmitter(model, exception)(this) }
    }
}
