package com.dortatra.ricevpn.presentations.main.dialog

import databinding.FragmentPaymentSuccessBinding
import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel

class PaymentSuccessFragment :
    BaseFragment<FragmentPaymentSuccessBinding>(
        inflater = FragmentPaymentSuccessBinding::inflate
    ) {

    /**
     * Plain BaseViewModel scoped to this fragment; the screen keeps no state of its own.
     */
    private val viewModel: BaseViewModel by viewModels()
    override fun getViewModel(): BaseViewModel {
        return viewModel
    }

    /**
     * The back button is the only control wired here, and it closes the dialog.
     */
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
