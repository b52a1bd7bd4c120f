package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.databinding.FragmentDeleteAccountBinding
import com.dortatra.ricevpn.presentations.main.LoadingCommand
import com.dortatra.ricevpn.presentations.main.MainEvent
import com.dortatra.ricevpn.presentations.main.MainViewModel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The profile's Delete account page: Delete asks the server to delete the user, then goes back. */
class DeleteAccountFragment : BaseFragment<FragmentDeleteAccountBinding>(FragmentDeleteAccountBinding::inflate) {

    override val viewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)

    override fun onViewCreated(view: View) {
        binding.toolbar.setOnLeftButtonClick { findNavController().popBackStack() }
        binding.btnDelete.setOnClickListener { viewModel.onEvent(MainEvent.Delete) }
        // Back once the session is reset, so the main screen answers it by starting over.
        viewModel.command.filter { it == LoadingCommand(false) }
            .onEach { findNavController().popBackStack() }.launchIn(viewScope)
    }
}
