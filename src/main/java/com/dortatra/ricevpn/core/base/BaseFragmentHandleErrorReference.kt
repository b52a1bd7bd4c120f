/*
 * Lets a flow collector call BaseFragment.handleError through a two-argument function of error and
 * continuation, with the receiver bound once at construction.
 */
package com.dortatra.ricevpn.core.base

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.AdaptedFunctionReference

// Bound reference to BaseFragment.handleError, used as the collector for error states
private class BaseFragmentHandleErrorReference(receiver: Any?) :
  AdaptedFunctionReference(
    2,
    receiver,
    BaseFragment::class.java,
    "handleError",
    "handleError(Lcom/dortatra/ricevpn/core/base/IndicatorState\$Error;)V",
    4,
  ),
  Function2<IndicatorState.Error, Continuation<Unit>, Any?> {
  override fun invoke(error: IndicatorState.Error, continuation: Continuation<Unit>): Any? {
    // The cast throws ClassCastException if the bound receiver is not a BaseFragment.
    val receiver = this.receiver as BaseFragment<*>
    receiver.handleError(error)
    return Unit
  }
}
