package com.dortatra.ricevpn.core.base

/** Anything a view model sends to its screen through uiEvents. */
interface UiEvent

/** Loading and error states that the base screens show or hide. */
abstract class IndicatorState : UiEvent {
    open class Error(val throwable: Throwable) : IndicatorState() {
        val message: String get() = throwable.message ?: throwable.toString()
    }

    companion object {
        val DoneEvent: IndicatorState get() = com.dortatra.ricevpn.core.base.DoneEvent
    }
}

/** A state that shows loading; DoneEvent (and End, which is it) hides it. */
open class LoadingIndicator : IndicatorState()

object DoneEvent : LoadingIndicator() {
    object Start : LoadingIndicator()
    object Default : LoadingIndicator()
    val End: DoneEvent get() = this
}

object Done : LoadingIndicator()

typealias BaseError = IndicatorState.Error
