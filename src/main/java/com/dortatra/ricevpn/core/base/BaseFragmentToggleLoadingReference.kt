/*
 * Turns each IndicatorState from a collected flow into a loading toggle on the bound BaseFragment,
 * hiding the indicator on DoneEvent and showing it otherwise.
 */
package com.dortatra.ricevpn.core.base

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.AdaptedFunctionReference

// Bound reference to BaseFragment.toggleLoading, used as the collector for loading states
private class BaseFragmentToggleLoadingReference(receiver: Any?) :
  AdaptedFunctionReference(
    2,
    receiver,
    BaseFragment::class.java,
    "toggleLoading",
    "toggleLoading(Lcom/dortatra/ricevpn/core/base/IndicatorState;)V",
    4,
  ),
  Function2<IndicatorState, Continuation<Unit>, Any?> {
  override fun invoke(loading: IndicatorState, continuation: Continuation<Unit>): Any? {
    val receiver = this.receiver as BaseFragment<*>
    if (loading == IndicatorState.DoneEvent) {
      receiver.hideLoading()
    } else {
      // Every state other than DoneEvent calls showLoading again, not only the first one.
      receiver.showLoading()
    }
    return Unit
  }
}
