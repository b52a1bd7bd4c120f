package com.dortatra.ricevpn.presentations.main.dialog

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.model.response.SessionData
import com.dortatra.ricevpn.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScanQrCodeViewModel(
    private val userRepository: UserRepository
) : BaseViewModel() {

    private val actions = MutableSharedFlow<ScanQrAction>(extraBufferCapacity = 1)
    private val events = MutableSharedFlow<ScanQrEvent>(extraBufferCapacity = 1)
    private val state = MutableStateFlow(ScanQrState(0, null))

    init {
        // Actions run through transform one at a time, in emission order, until viewModelScope is
        // cancelled.
        actions.map { transform(it) }.launchIn(viewModelScope)
    }

    fun accept(action: ScanQrAction) {
        // Emitting in a coroutine keeps callers from suspending when the one-slot buffer is full.
        viewModelScope.launch {
            actions.emit(action)
        }
    }

    private suspend fun transform(action: ScanQrAction) {
        when (action) {
            is ScanQrAction.ScanQrCode -> {
                // With no replay, this event is lost if nothing is collecting events when it is
                // emitted.
                events.emit(ScanQrEvent)
            }
            is ScanQrAction.SessionScanned -> {
                onSession(action.data)
            }
        }
    }

    private fun onSession(data: SessionData) {
        state.update {
            it.copy(
                step = 1,
                sessionId = data.sessionId
            )
        }
    }

}
