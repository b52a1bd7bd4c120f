/*
 * Hosts the locations screen as a pager with swiping turned off, whose page follows the
 * location-segment flag in the main view model shared across the main navigation graph. A VPN-list
 * check event goes out once when the fragment is created. The login check sends any user who is
 * not a known non-anonymous user to the auth graph.
 */
package com.dortatra.ricevpn.presentations.main.tab.location

import android.os.Bundle
import android.view.View
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.extension.select
import com.dortatra.ricevpn.data.event.AppEvents
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.data.repository.UserRepositoryImpl
import com.dortatra.ricevpn.databinding.FragmentLocationsBinding
import com.dortatra.ricevpn.presentations.launching.LocationsPagerAdapter
import com.dortatra.ricevpn.presentations.main.MainUiState
import com.dortatra.ricevpn.presentations.main.MainViewModel
import dagger.hilt.android.AndroidEntryPoint
import com.dortatra.ricevpn.data.event.AppEventBus
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class LocationsFragment : BaseFragment<FragmentLocationsBinding>(
    FragmentLocationsBinding::inflate
) {
    companion object {
        const val initialTabIndex = 0
    }

    /**
     * Hilt fills these fields before onCreate runs, so they are ready for the event sent there.
     */
    @Inject
    lateinit var appEvents: AppEventBus

    @Inject
    lateinit var userRepos: UserRepository

    // region vm
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)
    /**
     * The base class gets the same nav-graph-scoped instance as mainViewModel, not a separate one.
     */
    override val viewModel: BaseViewModel
        get() = mainViewModel
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs in onCreate, not onViewCreated, so recreating the view after a back navigation
        // does not send the check again.
        appEvents.send(AppEvents.Event.CheckVPNList, emptyMap())
    }

    override fun onViewCreated(view: View) {
        binding.apply {
            viewPager.apply {
                // With swiping off, the page changes only through the segment flag collected
                // below.
                isUserInputEnabled = false
                adapter = LocationsPagerAdapter(
                    this@LocationsFragment,
                    childFragmentManager,
                    viewLifecycleOwner.lifecycle
                )
            }
        }

        /** Show the first page while the location segment is checked, the second one otherwise */
        select(
            mainViewModel.uiState,
            MainUiState::isLocationSegmentChecked
        )
            .onEach { isLocationSegmentChecked ->
                binding.viewPager.setCurrentItem(
                    if (isLocationSegmentChecked) 0 else 1,
                    true
                )
            }
            .launchIn(viewScope)
    }

    override fun ensureLoggedIn() {
        // The condition is true both when currentUser holds null and when isAnonymous is true, so
        // only a loaded, non-anonymous user reaches the base check.
        if ((userRepos as UserRepositoryImpl).currentUser.value?.isAnonymous != false){
            // Null and anonymous users both land on the auth graph.
            findNavController().navigate(R.id.action_to_auth_nav_graph, null)
        } else {
            super.ensureLoggedIn()
        }
    }
}
