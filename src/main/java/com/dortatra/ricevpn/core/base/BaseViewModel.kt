/*
 * Base view model that sends loading indicators, errors and completion markers to the UI through
 * one shared event flow.
 */
package com.dortatra.ricevpn.core.base

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import com.dortatra.ricevpn.core.extension.AppLogger

open class BaseViewModel: ViewModel() {
    /**
     * With no replay, events sent while nobody collects are dropped; one extra buffer slot lets a
     * single emit return without waiting for a slow collector.
     */
    val uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 1)

    val exceptionHandler = ExceptionHandler(this)

    // Emits the indicator on start, the error if the flow fails and DoneEvent once it completes.
    fun <T> Flow<T>.transformLoading(indicator: LoadingIndicator): Flow<T> {
        return this.onStart { uiEvents.emit(indicator) }
            .catch {
                AppLogger.e(it)
                uiEvents.emit(BaseError(it))
            }
            .onCompletion { uiEvents.emit(DoneEvent) }
    }
}
