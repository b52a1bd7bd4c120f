package com.dortatra.ricevpn.presentations.auth

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.model.response.OTPData
import com.dortatra.ricevpn.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccessByOtpViewModel(
    private val userRepos: UserRepository
) : BaseViewModel() {

    /**
     * otpData stays null until the first RequestOtp arrives.
     */
    val state = MutableStateFlow(OtpState(null))

    /**
     * There is no replay, so a result emitted while nothing collects is lost, not delivered later.
     */
    val otpVerified = MutableSharedFlow<OtpVerified>(extraBufferCapacity = 1)

    val actions = MutableSharedFlow<OtpAction>(extraBufferCapacity = 1)

    init {
        // Dispatch every accepted action to its handler for the lifetime of the view model
        actions
            .map {
                // FetchOtp is taken from the flow but changes nothing.
                when (it) {
                    is OtpAction.RequestOtp -> handleRequestOTP(it.data)
                    is OtpAction.VerifyOtpCode -> handleVerityOTP(it.isVerified)
                    is OtpAction.FetchOtp -> Unit
                }
            }
            .launchIn(viewModelScope)
    }

    fun accept(action: OtpAction) {
        // Emitting inside a launched coroutine keeps accept non-blocking; when the one-slot buffer
        // is full the emit waits instead of dropping the action.
        viewModelScope.launch { actions.emit(action) }
    }

    private suspend fun handleRequestOTP(data: OTPData) {
        state.update { it.copy(otpData = data) }
    }

    private suspend fun handleVerityOTP(isVerified: Boolean) {
        otpVerified.emit(OtpVerified(isVerified))
    }

}
