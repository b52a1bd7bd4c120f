/*
 * Shows a payment-success view whose back button dismisses it, and tells BaseFragment it is not
 * full screen; its view model is the plain BaseViewModel.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import com.dortatra.ricevpn.databinding.FragmentPaymentSuccessBinding
import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel

class PaymentSuccessFragment :
    BaseFragment<FragmentPaymentSuccessBinding>(
        inflate = FragmentPaymentSuccessBinding::inflate
    ) {

    /**
     * The base type is used directly, since this screen keeps no state or actions of its own.
     */
    override val viewModel: BaseViewModel by viewModels()

    override fun setupViews(root: View) = binding.run {
        btnBack.setOnClickListener {
            dismiss()
        }
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
