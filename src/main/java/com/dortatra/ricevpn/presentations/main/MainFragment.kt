/*
 * Hosts the main screen, and first decides whether the app is under maintenance. onViewCreated
 * reads a config string from the ConfigCat client and parses it with Gson. If the Android entry is
 * active, it navigates to the maintenance screen; otherwise it asks the view model for user info.
 * It then wires the bottom navigation, the pager and the header controls, and collects view-model
 * state and one-off commands in viewScope to update views and navigate. handleTabSelected is the
 * single place that maps a tab id to header visibility, pager page and title; the nav listener and
 * onViewStateRestored both reach it.
 */
package com.dortatra.ricevpn.presentations.main

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.configcat.ConfigCatClient
import com.google.gson.Gson
import com.dortatra.ricevpn.MessageDialogCommand
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.UnderMaintenanceUiCommand
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.extension.AppLogger
import com.dortatra.ricevpn.core.extension.LogWriter
import com.dortatra.ricevpn.core.extension.filterIsInstanceWithValue
import com.dortatra.ricevpn.core.extension.select
import com.dortatra.ricevpn.core.extension.selectNotNull
import com.dortatra.ricevpn.data.event.AppEvents
import com.dortatra.ricevpn.data.model.response.UnderMaintenance
import com.dortatra.ricevpn.databinding.FragmentMainBinding
import com.dortatra.ricevpn.presentations.launching.LaunchingActivity
import dagger.hilt.android.AndroidEntryPoint
import com.dortatra.ricevpn.utils.AlertDialogs
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainFragment : BaseBindingFragment<FragmentMainBinding>(FragmentMainBinding::inflate) {

    /**
     * Scoped to main_nav_graph, so the same view model is shared with the graph's other
     * destinations and outlives this fragment's view while the graph is on the back stack.
     */
    override val viewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)

    @Inject
    lateinit var configCatClient: ConfigCatClient

    @Inject
    lateinit var gson: Gson

    @Inject
    lateinit var appEvents: AppEvents

    override fun onViewCreated(view: View) {
        try {
            // The cast throws if the value is not a String; like a Gson parse failure, that lands
            // in the catch below.
            val configJson = configCatClient.e() as String
            val config = gson.fromJson(configJson, UnderMaintenance::class.java)
            // If no configuration has os "android", first() throws and the catch below loads the
            // user as the normal path does.
            val underMaintenance = config.configurations.first { it.os == "android" }
            val currentTime = Date().time
            val under = underMaintenance.underMaintenance
            // endTime is read as seconds and turned into epoch milliseconds to compare with
            // Date().time; for example, 1_700_000_000 becomes 1_700_000_000_000. The Long factor
            // makes the product a Long.
            val endTime = underMaintenance.endTime * 1000L

            // Maintenance is shown only while the flag is set and the end time is still ahead; a
            // set flag with a past end time takes the normal path.
            if (under && currentTime < endTime) {
                AppLogger.debug()
                findNavController().navigate(
                    UnderMaintenanceUiCommand(endTime)
                )
            } else {
                AppLogger.debug()
                viewModel.sendCommand(MainUiCommand.RetrieveUserInfoCommand)
            }
        } catch (e: Exception) {
            // Any failure in reading or parsing the config falls back to loading the user, so the
            // screen opens as if there were no maintenance.
            viewModel.sendCommand(MainUiCommand.RetrieveUserInfoCommand)
            e.toString()
            LogWriter.error(emptyArray<Any>())
        } finally {
            AppLogger.stopTrace()
            CoroutineScope(Dispatchers.IO).launch {
                configCatClient.close()
            }
        }

        // Bound to viewLifecycleOwner, so the callback is removed with the view and registered
        // again for each new view, which avoids stacking duplicates.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressed()
                }
            })

        binding.run {
            btnSupport.setOnClickListener {
                findNavController().navigate(R.id.supportFragment)
            }
            segmentLocation.onLocationSegmentChecked = { isCountryTab ->
                viewModel.sendCommand(MainUiCommand.LocationSegmentCheckedCommand(isCountryTab))
            }
            // Keeping as many offscreen pages as there are tabs keeps every tab page alive. With
            // swiping disabled, pages change only through handleTabSelected.
            val tabSize = Tab.entries.size
            viewPager.offscreenPageLimit = tabSize
            viewPager.isUserInputEnabled = false
            viewPager.adapter = MainPagerAdapter(
                fragment = this@MainFragment,
                fragmentManager = childFragmentManager,
                lifecycle = viewLifecycleOwner.lifecycle,
            )

            bottomNavView.setOnItemSelectedListener {
                return@setOnItemSelectedListener handleTabSelected(it.itemId)
            }

            imgLeft.setOnClickListener {
                viewModel.sendCommand(MainUiCommand.ExitAppCommand)
            }
        }

        viewModel.uiState
            .select(MainUiState::isLocationSegmentChecked)
            .onEach(binding.segmentLocation::setLocationSegmentChecked)
            .launchIn(viewScope())

        val promotionFlow = viewModel.uiState.selectNotNull(MainUiState::promotion)
        val userInfoFlow = viewModel.uiState.selectNotNull(MainUiState::userInfo)
        // combine emits only once both promotion and user info are non-null, then again whenever
        // either changes.
        combine(promotionFlow, userInfoFlow, ::Pair)
            .onEach { (promotion, userInfo) ->
                val toDate = promotion.toDate
                val isPremium = userInfo.isPremium
                binding.viewCountDown.run {
                    // The countdown is hidden for premium users. A null toDate leaves the end date
                    // already set on the view unchanged.
                    isVisible = !isPremium
                    toDate?.let(::setEndDate)
                    setOnClickListener {
                        findNavController().navigate(R.id.promotionDialogFragment)
                    }
                }
            }
            .launchIn(viewScope())

        // Each command stream is collected only while the view exists; onDestroyView clears the
        // replay cache so a new view starts fresh.
        viewModel.command
            .filterIsInstance<MainUiCommand.ExitAppCommand>()
            .onEach { findNavController().navigate(R.id.exitAppSheet) }
            .launchIn(viewScope())

        viewModel.command
            .filterIsInstanceWithValue(OpenTabEvent::tab)
            .onEach(::openTab)
            .launchIn(viewScope())

        viewModel.command
            .filterIsInstanceWithValue(PaymentResultEvent::showPaymentSuccess)
            .onEach { showPaymentSuccess ->
                if (showPaymentSuccess) {
                    findNavController().navigate(R.id.paymentSuccessFragment)
                } else {
                    LaunchingActivity.start(requireContext())
                }
            }
            .launchIn(viewScope())

        viewModel.command
            .filterIsInstance<LoginSuccessEvent>()
            .onEach {
                AlertDialogs.show(
                    requireActivity(),
                    "Log in Successfully",
                    "You logged in VPN Rice account successfully"
                )
            }
            .launchIn(viewScope())

        viewModel.command
            .filterIsInstance<ShowMessageEvent>()
            .onEach { event ->
                findNavController().navigate(MessageDialogCommand(event.message))
            }
            .launchIn(viewScope())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The commands this view handled are not replayed to the next one.
        viewModel.command.resetReplayCache()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Reapplies header visibility, pager page and title for the selected item restored by the
        // bottom navigation view.
        handleTabSelected(binding.bottomNavView.selectedItemId)
    }

    override fun onBackPressed() {
        // Guests are sent back to the auth graph instead of getting the default back behaviour.
        if (viewModel.isGuest) {
            findNavController().navigate(
                R.id.action_to_auth_nav_graph,
            )
        } else {
            super.onBackPressed()
        }
    }

    private fun openTab(tab: Tab) {
        // Setting selectedItemId goes through the item-selected listener set in onViewCreated,
        // which calls handleTabSelected.
        binding.bottomNavView.selectedItemId = tab.tabId
    }

    /**
     * Returns true to accept the selection; false for a guest on the profile tab, so the bottom
     * navigation keeps its previous item. Each control starts GONE and each branch turns on its
     * own; the Locations tab, for example, shows only the location segment and the exit button.
     */
    fun handleTabSelected(id: Int): Boolean = binding.run {
        var supportVisibility = View.GONE
        var locationVisibility = View.GONE
        var bgVisibility = View.GONE
        var exitVisibility = View.GONE
        val tab = when (id) {
            Tab.Home.tabId -> {
                supportVisibility = View.VISIBLE
                bgVisibility = View.VISIBLE
                exitVisibility = View.VISIBLE
                imgBackground.setImageResource(R.drawable.image_home_background)
                Tab.Home
            }

            Tab.Locations.tabId -> {
                locationVisibility = View.VISIBLE
                exitVisibility = View.VISIBLE
                Tab.Locations
            }

            Tab.Detail.tabId -> {
                supportVisibility = View.VISIBLE
                exitVisibility = View.VISIBLE
                Tab.Detail
            }

            Tab.Expert.tabId -> {
                supportVisibility = View.VISIBLE
                bgVisibility = View.VISIBLE
                // This is logged every time the Expert tab is handled, including when the view
                // state is restored.
                appEvents.logEvent(AppEvents.Event.ShowSubscription, emptyMap())
                imgBackground.setImageResource(R.drawable.image_expert_background)
                Tab.Expert
            }

            // Any other id is treated as the profile tab.
            else -> {
                if (viewModel.isGuest) {
                    findNavController().navigate(
                        R.id.action_to_auth_nav_graph,
                    )
                    // The early return leaves the header and pager as they were, because
                    // navigation to auth replaces this screen.
                    return false
                }
                Tab.Profile
            }
        }

        btnSupport.visibility = supportVisibility
        // The restore button is hidden on every tab.
        btnRestore.isGone = true
        segmentLocation.visibility = locationVisibility
        imgBackground.visibility = bgVisibility
        imgLeft.visibility = exitVisibility
        // The page index is the tab's ordinal, so the adapter's pages must follow Tab declaration
        // order. Passing false switches without a scroll animation.
        viewPager.setCurrentItem(tab.ordinal, false)
        tvTitle.setText(tab.titleRes)
        return true
    }
}
