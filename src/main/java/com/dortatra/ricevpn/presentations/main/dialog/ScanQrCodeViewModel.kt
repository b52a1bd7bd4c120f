package com.dortatra.ricevpn.presentations.main.dialog

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.LoadingIndicator
import com.dortatra.ricevpn.data.model.response.SessionData
import com.dortatra.ricevpn.data.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ScanQrCodeViewModel @Inject constructor(
    private val userRepository: UserRepository
) : BaseViewModel() {

    private val actions = MutableSharedFlow<ScanQrAction>(extraBufferCapacity = 1)
    val events = MutableSharedFlow<ScanQrEvent>(extraBufferCapacity = 1)
    val state = MutableStateFlow(ScanQrState(0, null))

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
                // The scanned session is confirmed for this user; with no replay, the event is
                // lost if nothing is collecting events when it is emitted.
                userRepository.qrCodeLogin(state.value.sessionId.orEmpty())
                    .transformLoading(LoadingIndicator())
                    .collect { events.emit(ScanQrEvent) }
            }
            is ScanQrAction.SessionScanned -> {
                onSession(action.data)
            }
        }
    }

    /** A decoded QR code: its session is checked with the server before it can be confirmed. */
    fun onQrCodeScanned(text: String) {
        userRepository.verifySession(text)
            .transformLoading(LoadingIndicator())
            .onEach { accept(ScanQrAction.SessionScanned(it)) }
            .launchIn(viewModelScope)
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

sealed class ScanQrAction {
    /** Confirm: sign the scanned session's device in. */
    object ScanQrCode : ScanQrAction()
    data class SessionScanned(val data: SessionData) : ScanQrAction()
}

/** step 0 is the scanner page, 1 the confirmation of sessionId. */
data class ScanQrCodeState(val step: Int, val sessionId: String?)
typealias ScanQrState = ScanQrCodeState

/** The scanned session was confirmed. */
object ScanQrCodeCompleted
typealias ScanQrEvent = ScanQrCodeCompleted
