/*
 * Runs a two-step sign-in screen: the user enters an email to request a one-time code, then types
 * and confirms that code. Each UI event is sent to the view model as an intent, and the view
 * model's flows drive the UI. When code data arrives, the animator advances to the code page.
 * After verification, a premium result opens LaunchingActivity; otherwise a flag is handed back to
 * the previous screen before leaving.
 */
package com.dortatra.ricevpn.presentations.auth

import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.extension.filterIsInstanceWithValue
import com.dortatra.ricevpn.core.extension.select
import com.dortatra.ricevpn.core.extension.toast
import com.dortatra.ricevpn.databinding.FragmentAccessByOtpBinding
import com.dortatra.ricevpn.presentations.launching.LaunchingActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class AccessByOtpFragment : BaseBindingFragment<FragmentAccessByOtpBinding>(
    FragmentAccessByOtpBinding::inflate,
) {
    /**
     * The lazy holder is shared, so createViewModel and every listener use one view model
     * instance.
     */
    private val viewModelLazy = viewModels<AccessByOtpViewModel>()
    override fun createViewModel(): BaseViewModel {
        return viewModelLazy.value
    }

    companion object {
        const val otpPageIndex = 0
    }

    override fun bindViews(view: View) {
        binding.toolbar.setOnLeftButtonClick { findNavController().popBackStack() }
        binding.editOtp.doAfterTextChanged {
            // Each edit sends the whole current text, so the view model always holds the latest
            // code.
            viewModelLazy.value.accept(AccessByOtpIntent.OtpChanged(it.toString()))
        }
        binding.btnConfirm.setOnClickListener { viewModelLazy.value.accept(AccessByOtpIntent.VerifyOtp) }
        // Resend uses the same path as the first request, re-reading and re-checking the email
        // field.
        binding.btnResend.setOnClickListener { sendOtp() }
        binding.tvTerms.apply {
            text = Html.fromHtml(
                context.getString(R.string.by_signing_up_),
                Html.FROM_HTML_MODE_LEGACY
            )
            // Without LinkMovementMethod, the links rendered from the HTML string would show but
            // not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        viewModelLazy.value.state.select(AccessByOtpState::otpData)
            .filterNotNull()
            .onEach { binding.viewAnimator.showNext() }
            .launchIn(viewScope)
        viewModelLazy.value.otpVerified.filterIsInstanceWithValue(LoginSuccess::isPremium)
            .onEach {
                if (it) {
                    LaunchingActivity.start(requireContext())
                } else {
                    // Hand the result back to the previous screen before leaving.
                    findNavController().previousBackStackEntry?.savedStateHandle?.set("result", true)
                    findNavController().popBackStack()
                }
            }
            .launchIn(viewScope)
    }

    fun sendOtp() {
        val email = binding.editEmail.text.toString()
        // An invalid email shows a toast and sends no intent.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            viewModelLazy.value.accept(AccessByOtpIntent.SendOtp(email))
        } else {
            context?.toast(getString(R.string.invalid_email))
        }
    }
}
