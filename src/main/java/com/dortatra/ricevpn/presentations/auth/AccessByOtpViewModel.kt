/*
 * A view model for signing in by one-time code. The page pushes intents through accept, and one
 * collector started in init handles each of them in turn. Sending a code stores the server's
 * OTPData in state, and typed digits update the otp field. Verifying sends the stored email and id
 * with the typed code, and the premium flag that comes back is emitted once on otpVerified.
 */
package com.dortatra.ricevpn.presentations.auth

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.LoadingIndicator
import com.dortatra.ricevpn.data.model.response.OTPData
import com.dortatra.ricevpn.data.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AccessByOtpViewModel @Inject constructor(
    private val userRepos: UserRepository
) : BaseViewModel() {

    val state = MutableStateFlow(OtpState(null))

    val otpVerified = MutableSharedFlow<OtpVerified>(extraBufferCapacity = 1)

    /**
     * The handlers run one at a time inside map. While a request is still collecting, an action it
     * accepts waits in this buffer and is handled only after the current handler returns.
     */
    val actions = MutableSharedFlow<AccessByOtpIntent>(extraBufferCapacity = 1)

    init {
        // Dispatch every accepted action to its handler for the lifetime of the view model
        actions
            .map {
                when (it) {
                    is AccessByOtpIntent.SendOtp -> userRepos.sendOTP(it.email)
                        .transformLoading(LoadingIndicator())
                        .collect { data -> accept(AccessByOtpIntent.RequestOtp(data)) }
                    is AccessByOtpIntent.OtpChanged -> state.update { s -> s.copy(otp = it.otp) }
                    is AccessByOtpIntent.VerifyOtp -> state.value.otpData?.let { data ->
                        userRepos.verifyOTP(data.email, data.id, state.value.otp)
                            .transformLoading(LoadingIndicator())
                            .collect { isPremium -> accept(AccessByOtpIntent.VerifyOtpCode(isPremium)) }
                    }
                    is AccessByOtpIntent.RequestOtp -> handleRequestOTP(it.data)
                    is AccessByOtpIntent.VerifyOtpCode -> handleVerifyOTP(it.isVerified)
                    is AccessByOtpIntent.FetchOtp -> Unit
                }
            }
            .launchIn(viewModelScope)
    }

    fun accept(action: AccessByOtpIntent) {
        // Emitting in a new coroutine lets handlers call accept while the collector is still busy
        // with them, and it does not block the caller.
        viewModelScope.launch { actions.emit(action) }
    }

    private suspend fun handleRequestOTP(data: OTPData) {
        state.update { it.copy(otpData = data) }
    }

    private suspend fun handleVerifyOTP(isVerified: Boolean) {
        // With replay 0, this event reaches only collectors subscribed at this moment.
        otpVerified.emit(OtpVerified(isVerified))
    }

}

/** What the page sends (SendOtp, OtpChanged, VerifyOtp) and what the server's answers become. */
sealed class AccessByOtpIntent {
    data class SendOtp(val email: String) : AccessByOtpIntent()
    data class OtpChanged(val otp: String) : AccessByOtpIntent()
    object VerifyOtp : AccessByOtpIntent()
    data class RequestOtp(val data: OTPData) : AccessByOtpIntent()
    /** The code was accepted; isVerified is the signed-in user's premium flag. */
    data class VerifyOtpCode(val isVerified: Boolean) : AccessByOtpIntent()
    object FetchOtp : AccessByOtpIntent()
}

/**
 * otpData stays null until a SendOtp answer arrives, and otp starts empty.
 */
data class AccessByOtpState(val otpData: OTPData?, val otp: String = "")
typealias OtpState = AccessByOtpState

/** A sign-in by code succeeded. */
data class LoginSuccess(val isPremium: Boolean)
typealias OtpVerified = LoginSuccess
