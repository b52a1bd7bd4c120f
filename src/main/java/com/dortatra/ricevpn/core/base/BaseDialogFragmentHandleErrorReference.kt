/*
 * Lets a flow collector call a fragment's handleError through a two-argument function of error and
 * continuation. The bound receiver is cast back on every call, and the continuation is never used.
 */
package com.dortatra.ricevpn.core.base

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.AdaptedFunctionReference

// Bound reference to BaseDialogFragment.handleError, used as the collector for error states
private class BaseDialogFragmentHandleErrorReference(receiver: Any?) :
  AdaptedFunctionReference(
    2,
    receiver,
    BaseDialogFragment::class.java,
    "handleError",
    "handleError(Lcom/dortatra/ricevpn/core/base/IndicatorState\$Error;)V",
    4,
  ),
  Function2<IndicatorState.Error, Continuation<Unit>, Any?> {
  override fun invoke(error: IndicatorState.Error, continuation: Continuation<Unit>): Any? {
    val receiver = this.receiver as BaseDialogFragment<*>
    receiver.handleError(error)
    // Returning Unit means the call finished without suspending.
    return Unit
  }
}
