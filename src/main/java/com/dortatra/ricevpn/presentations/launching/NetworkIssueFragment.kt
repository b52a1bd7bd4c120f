/*
 * Displays a network error message received through navigation arguments, and lets the user retry
 * by navigating back to the launching fragment. All setup happens in onViewCreated, which puts the
 * screen in its idle state before wiring the button and filling in the message.
 */
package com.dortatra.ricevpn.presentations.launching

import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.manager.ProtocolManager
import com.dortatra.ricevpn.databinding.FragmentNetworkIssueBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class NetworkIssueFragment :
    BaseBindingFragment<FragmentNetworkIssueBinding>(FragmentNetworkIssueBinding::inflate) {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    override val viewModel: BaseViewModel by viewModels<BaseViewModel>()

    @Inject
    lateinit var manager: ProtocolManager

    private val args by navArgs<NetworkIssueFragmentArgs>()

    override fun onViewCreated(view: View) {
        // Set explicitly so the screen opens with the refresh button showing and no spinner,
        // whatever the layout defaults are.
        binding.btnRefresh.visibility = View.VISIBLE
        binding.loading.visibility = View.GONE

        binding.btnRefresh.setOnClickListener {
            findNavController().navigate(
                NetworkIssueFragmentDirections.actionNetworkIssuesFragmentToLaunchingFragment(),
            )
        }

        binding.tvMessage.text = args.message
    }
}
