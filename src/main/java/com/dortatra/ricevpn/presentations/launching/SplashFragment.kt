/*
 * Shows the launch screen and routes away from it once: it collects commands from SplashViewModel,
 * asks the view model to decide, then either starts MainActivity from the hosting launching
 * activity or navigates to the commitment screen.
 */
package com.dortatra.ricevpn.presentations.launching

import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.databinding.FragmentSplashBinding
import com.dortatra.ricevpn.presentations.MainActivity
import com.dortatra.ricevpn.core.extension.FragmentHostFinder
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class SplashFragment : BaseFragment<FragmentSplashBinding>(FragmentSplashBinding::inflate) {
    
    override val viewModel: SplashViewModel by viewModels()

    override fun onViewCreated(view: View) {
        // Collecting must start before execute runs, because the shared flow has no replay and a
        // command emitted with no collector is dropped; collection lasts as long as the fragment's
        // lifecycleScope.
        viewModel.uiCommands.onEach(::nextScreen).launchIn(lifecycleScope)
        viewModel.execute()
    }

    /**
     * Commands are compared by equality with the two singleton objects; for ToMain, if no
     * LaunchingContract host is found, nothing happens.
     */
    private fun nextScreen(command: SplashViewModel.UICommand) {
        if (command == SplashViewModel.UICommand.ToMain) {
            // The host listener is the launching activity
            FragmentHostFinder.findHost(this, this, LaunchingContract::class.java)?.let {
                // Casting to LaunchingActivity throws if the listener found is some other
                // LaunchingContract implementation.
                MainActivity.start(it as LaunchingActivity)
            }
        } else if (command == SplashViewModel.UICommand.ToCommitment) {
            findNavController().navigate(R.id.action_splashFragment_to_ourCommitmentFragment)
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

}
