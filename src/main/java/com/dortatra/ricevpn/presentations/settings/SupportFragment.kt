/*
 * Sets up the support screen by attaching a SupportClickListener, tagged with a different integer,
 * to each of its two click targets and filling the email field from the repository's current user
 * info.
 */
package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.databinding.FragmentSupportBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class SupportFragment : BaseFragment<FragmentSupportBinding>(
    inflate = FragmentSupportBinding::inflate
) {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override val viewModel: BaseViewModel by viewModels()

    @Inject
    lateinit var userRepos: UserRepository

    override fun onViewCreated(view: View) {
        // Both listeners share one type, so the integer tells the actions apart: 0 for the
        // toolbar's left button, 1 for send.
        binding.toolbar.setOnLeftButtonClick(SupportClickListener(this, 0))
        binding.btnSend.setOnClickListener(SupportClickListener(this, 1))

        // Prefill the email field from the stored user info, if any
        val email = userRepos.userInfo.value?.email
        binding.editEmail.setText(email)
    }
}
