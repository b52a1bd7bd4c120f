package com.dortatra.ricevpn.core.base

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.AdaptedFunctionReference

// Bound reference to BaseDialogFragment.toggleLoading, used as the collector for loading states
private class BaseDialogFragmentToggleLoadingReference(receiver: Any?) :
  AdaptedFunctionReference(
    2,
    receiver,
    BaseDialogFragment::class.java,
    "toggleLoading",
    "toggleLoading(Lcom/dortatra/ricevpn/core/base/IndicatorState;)V",
    4,
  ),
  Function2<IndicatorState, Continuation<Unit>, Any?> {
  override fun invoke(loading: IndicatorState, continuation: Continuation<Unit>): Any? {
    val receiver = this.receiver as BaseDialogFragment<*>
    // Only DoneEvent hides the dialog; every other state, Error included, shows it.
    if (loading == IndicatorState.DoneEvent) {
      receiver.hideLoading()
    } else {
      // The dialog is created once and reused for later loading states.
      if (receiver.loadingDialog == null) {
        receiver.loadingDialog =
          LoadingDialogFragment().apply {
            // Back presses and outside touches cannot dismiss the dialog.
            isCancelable = false
          }
      }
      // Only show the dialog if it is neither attached nor already visible
      if (receiver.loadingDialog?.isAdded != true &&
        receiver.loadingDialog?.dialog?.isShowing != true
      ) {
        // It is shown without a tag.
        receiver.loadingDialog?.show(receiver.childFragmentManager, null)
      }
    }
    return Unit
  }
}
