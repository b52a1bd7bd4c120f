package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.data.repository.UserRepositoryImpl
import databinding.FragmentSupportBinding

class SupportFragment : BaseFragment<FragmentSupportBinding>(
    inflate = FragmentSupportBinding::inflate
) {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    private val fragmentViewModel: BaseViewModel by viewModels()

    /**
     * Must be set before onViewCreated runs, and must be a UserRepositoryImpl, or onViewCreated
     * throws UninitializedPropertyAccessException or ClassCastException.
     */
    lateinit var userRepos: UserRepository

    override fun getViewModel(): BaseViewModel {
        return fragmentViewModel
    }

    override fun onViewCreated(view: View) {
        binding.toolbar.setOnLeftButtonClick(SupportClickListener(this, 0))
        binding.btnSend.setOnClickListener(SupportClickListener(this, 1))

        // Prefill the email field from the stored user info, if any
        val email = (userRepos as UserRepositoryImpl).userInfo.value?.email
        // email is null when no user info is stored.
        binding.editEmail.setText(email)
    }
}
