/*
 * Shows the home tab of the VPN client: connect, swap and locations buttons, the selected server's
 * name, flag and IP, a connection timer and the current tunnel state. Clicks go to the shared
 * MainViewModel as actions. A StartVpnCommand from its command flow triggers the system VPN
 * consent check, and then startVPN asks ProtocolManager to connect to the server in uiState. Two
 * flows drive the screen: uiState feeds bindInfo, and protocolManager.stateFlow feeds bindState,
 * which forwards each state to the view model before updating the view. On a connected state it
 * also logs an event and shows either the expert dialog or a rating dialog. At view creation the
 * fragment also checks Google Play for an in-app update.
 */
package com.dortatra.ricevpn.presentations.main.tab

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.ktx.AppUpdateResult
import com.google.android.play.core.ktx.isFlexibleUpdateAllowed
import com.google.android.play.core.ktx.isImmediateUpdateAllowed
import com.google.android.play.core.ktx.requestUpdateFlow
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseError
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.core.manager.ProtocolManager
import com.dortatra.ricevpn.data.event.AppEvents
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.ProtocolEnum
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.databinding.DialogRateAppBinding
import com.dortatra.ricevpn.databinding.FragmentHomeBinding
import com.dortatra.ricevpn.presentations.main.MainAction
import com.dortatra.ricevpn.presentations.main.MainUiEvent
import com.dortatra.ricevpn.presentations.main.MainUiState
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.StartVpnCommand
import com.dortatra.ricevpn.presentations.main.Tab
import com.dortatra.ricevpn.utils.getDrawableIdByName
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.strongswan.android.R as StrongSwanR
import org.strongswan.android.logic.VpnStateService.State
import com.dortatra.ricevpn.utils.openStorePage
import com.dortatra.ricevpn.utils.dialogHorizontalMargin
import java.util.Locale

/**
 * Hilt fills appEvents, storeManager and protocolManager before the fragment's lifecycle callbacks
 * run, so onViewCreated can use them directly.
 */
@AndroidEntryPoint
class HomeFragment : BaseFragment<FragmentHomeBinding>(FragmentHomeBinding::inflate) {

    @Inject
    lateinit var appEvents: AppEvents

    /**
     * Scoped to the main_nav_graph back-stack entry, so other destinations in that graph share
     * this same MainViewModel instance.
     */
    override val viewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started; the consent result is handled in startForResult.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            startForResult(it)
        }

    /**
     * Errors reported through BaseFragment are ignored on this screen.
     */
    override fun onError(error: BaseError) {
    }

    override fun onViewCreated(view: View) {
        val lifecycle = viewLifecycleOwner.lifecycle
        // Observers follow the view lifecycle, not the fragment's.
        lifecycle.addObserver(protocolManager.ikev2Manager)
        lifecycle.addObserver(protocolManager.openVpnManager)
        // The update check lives in viewScope and is cancelled with the view.
        viewScope.launch {
            appUpdateManager.requestUpdateFlow()
                .catch {
                    // Any failure from the update flow becomes NotAvailable, so the when below
                    // does nothing and the screen continues normally.
                    emit(AppUpdateResult.NotAvailable)
                }
                .collectLatest { update ->
                    when (update) {
                        is AppUpdateResult.Available -> {
                            // Immediate is preferred over flexible: if both are allowed, IMMEDIATE
                            // is used; if neither is allowed, no update flow is started.
                            val updateType = when {
                                update.updateInfo.isImmediateUpdateAllowed -> AppUpdateType.IMMEDIATE
                                update.updateInfo.isFlexibleUpdateAllowed -> AppUpdateType.FLEXIBLE
                                else -> null
                            }
                            if (updateType != null) {
                                // The outcome goes to appUpdateLauncher, whose callback is empty.
                                appUpdateManager.startUpdateFlowForResult(update.updateInfo, appUpdateLauncher, AppUpdateOptions.defaultOptions(updateType))
                            }
                        }

                        else -> Unit
                    }
                }
        }
        binding.btnConnect.setOnClickListener {
            onClickButtonConnect()
        }
        binding.btnLocations.setOnClickListener {
            onClickButtonLocation()
        }
        binding.btnSwap.setOnClickListener {
            onClickButtonSwap()
        }
        // Both collectors run in viewScope, so they stop when the view is destroyed and restart
        // with a new view.
        viewModel.uiState.onEach(::bindInfo).launchIn(viewScope)
        protocolManager.stateFlow.onEach(::bindState).launchIn(viewScope)
        // Only StartVpnCommand values from the command stream are handled. VpnService.prepare
        // returns an intent when the user must still grant VPN consent, and null when consent
        // already exists; in that case the connection starts at once.
        viewModel.command.filterIsInstance<StartVpnCommand>().onEach {
            // Prepare VPN
            val intent = VpnService.prepare(context)
            if (intent != null) {
                vpnPermissionLauncher.launch(intent)
            } else {
                startVPN()
            }
        }.launchIn(viewScope)
    }

    @Inject
    lateinit var storeManager: PreferencesManager

    /**
     * The title shows the server's state when no best choice is set, otherwise the best option's
     * title resource. For a countryCode of "US", the flag lookup tries "us", then "ic_us", then
     * "ic_u", treating DEFAULT_FLAG as not found. A server without a country code gets
     * DEFAULT_FLAG directly. When server is null, the country and flag views are left as they
     * were.
     */
    private fun bindInfo(info: MainUiState) {
        val best = info.best
        val server = info.server
        if (best == BestEnum.Undefine) {
            binding.tvName.text = server?.state
        } else {
            binding.tvName.setText(info.best.titleRes)
        }
        if (server != null) {
            binding.tvState.text = server.country
            // Flag lookup: full code, then "ic_" + code, then "ic_" + first letter
            val flagRes = server.countryCode?.lowercase(Locale.ROOT)
                ?.let { code ->
                    var resId = getDrawableIdByName(code)
                    if (resId == DEFAULT_FLAG) {
                        resId = getDrawableIdByName("ic_$code")
                    }
                    if (resId == DEFAULT_FLAG) getDrawableIdByName("ic_${code.subSequence(0, 1)}") else resId
                }
            binding.imgFlag.setImageResource(flagRes ?: DEFAULT_FLAG)
        }
        binding.tvIp.text = "IP: %s".format(server?.ipAddress)
    }

    /**
     * Exposes the same nav-graph-scoped instance to BaseFragment.
     */
    override val mainViewModel: MainViewModel
        get() = viewModel

    @Inject
    lateinit var protocolManager: ProtocolManager

    /**
     * Reconnects when a tunnel is already up. It stops the timer, disconnects, waits one second,
     * re-renders from the current state and then connects. With no selected server, it returns
     * after any disconnect and connects nothing.
     */
    private suspend fun startVPN() {
        val state = protocolManager.state
        if (state == State.CONNECTED) {
            stopConnection()
            protocolManager.disconnect()
            delay(1000)
            refreshState()
        }
        val server = viewModel.uiState.value.server
            ?: return
        protocolManager.connect(requireContext(), server)
    }

    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(requireContext()) }

    private val appUpdateLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
    }

    /** Connect starts a connection; while one is up or starting, it disconnects. */
    private fun onClickButtonConnect() {
        // Only DISABLED asks the view model to connect; every other state (connecting, connected,
        // disconnecting and so on) takes the disconnect branch.
        if (protocolManager.state == State.DISABLED) {
            viewModel.accept(MainAction.ConnectButtonTapped)
        } else {
            viewScope.launch {
                stopConnection()
                protocolManager.disconnect()
            }
        }
    }

    private fun onClickButtonLocation() {
        // Switches the main screen to the Locations tab through the shared view model.
        viewModel.openTab(Tab.Locations)
    }

    private fun onClickButtonSwap() {
        viewModel.accept(MainAction.SwapButtonTapped)
    }

    /**
     * Only halts the timer view; the tunnel itself is stopped by the caller through
     * protocolManager.
     */
    private fun stopConnection() {
        binding.tvTimer.stop()
    }

    /**
     * Renders protocolManager's current state directly instead of waiting for stateFlow to emit.
     * This also forwards a MainUiEvent, because bindState does so.
     */
    private fun refreshState() {
        bindState(protocolManager.state)
    }

    private fun startForResult(result: ActivityResult) {
        // A refused consent connects nothing.
        if (result.resultCode != Activity.RESULT_OK) return
        viewScope.launch {
            // Waits 500 ms after consent is granted before attempting the connection.
            delay(500)
            startVPN()
        }
    }

    /**
     * Every state is first reported to the view model as a MainUiEvent, including states this when
     * ignores.
     */
    private fun bindState(state: State) {
        viewModel.onEvent(MainUiEvent(state))
        when (state) {
            State.DISABLED, State.DISCONNECTING -> {
                binding.tvIp.visibility = View.INVISIBLE
                binding.tvTimer.stop()
                // Resetting the base to now makes the stopped timer read zero.
                binding.tvTimer.base = SystemClock.elapsedRealtime()
                binding.imgStatus.setImageResource(R.drawable.image_disconnected)
                binding.btnConnect.apply {
                    setText(R.string.connect)
                    setBackgroundColor(ContextCompat.getColor(context, R.color.color_disconnected))
                }
            }

            State.CONNECTED -> {
                binding.tvIp.visibility = View.VISIBLE
                viewModel.uiState.value.server?.also {
                    val params = mapOf(
                        "ServerName" to it.state,
                        "ServerFee" to it.premium
                    )
                    // Records a successful connection with the server's state as its name and its
                    // premium flag as the fee.
                    appEvents.logEvent(AppEvents.Event.ConnectSuccess, params)
                }
                binding.imgStatus.setImageResource(R.drawable.image_connected)
                binding.btnConnect.apply {
                    setText(StrongSwanR.string.disconnect)
                    setBackgroundColor(ContextCompat.getColor(context, R.color.color_connected))
                }
                // Reads the connect timestamp from the manager of the active protocol. It is used
                // as the timer base, so it must use the same clock as the elapsedRealtime base set
                // in the disconnected branch.
                val base = when (protocolManager.protocol) {
                    ProtocolEnum.IKEv2 -> protocolManager.ikev2Manager.connectedAt.value
                    ProtocolEnum.OpenVPN -> protocolManager.openVpnManager.connectedAt.value
                    ProtocolEnum.Wireguard -> protocolManager.wireguardManager.connectedAt.value
                }
                binding.tvTimer.apply {
                    setBase(
                        base.toLong()
                    )
                    start()
                }
                // Expert mode with the pro feature unlocked ends bindState here. Expert mode
                // without it opens the expert dialog instead of the rating dialog.
                if (viewModel.uiState.value.isExpert) {
                    if (ProFeatureGate.isUnlocked()) {
                        return
                    }
                    findNavController().navigate(R.id.action_to_expertDialogFragment)
                } else {
                    // A new rating dialog is built on each CONNECTED emission for non-expert
                    // users. Refusing saves the refuse preference asynchronously in viewScope.
                    // Rating opens the store page via getContext, so nothing opens if the fragment
                    // has already detached.
                    val context = requireContext()
                    val onRefuse: (Dialog) -> Unit = {
                        viewScope.launch {
                            storeManager.set(PreferenceKeys.refuse, true)
                        }
                        it.dismiss()
                    }
                    val onRate: (Dialog) -> Unit = {
                        getContext()?.let { ctx -> openStorePage(ctx, Intent.FLAG_ACTIVITY_NEW_TASK) }
                        it.dismiss()
                    }
                    val dialog = Dialog(context)
                    val dialogBinding = DialogRateAppBinding.inflate(dialog.layoutInflater)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(dialogBinding.root)
                    dialog.setCancelable(true)
                    // The dialog width is the screen width minus the margin from
                    // dialogHorizontalMargin. For example, a 1080 px screen with a 96 px margin
                    // gives a 984 px wide dialog; the height wraps its content.
                    dialog.window?.let { window ->
                        val widthPixels = context.resources.displayMetrics.widthPixels
                        window.attributes?.windowAnimations = R.style.DialogAnimation
                        window.setBackgroundDrawableResource(R.drawable.background_dialog)
                        window.setLayout(
                            widthPixels - dialogHorizontalMargin(context),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                    dialogBinding.btnRefuse.setOnClickListener { onRefuse(dialog) }
                    dialogBinding.btnRate.setOnClickListener { onRate(dialog) }
                    dialog.show()
                }
            }

            // While connecting, only the status image and button change; the timer and IP
            // visibility keep their previous values.
            State.CONNECTING -> {
                binding.imgStatus.setImageResource(R.drawable.image_connecting)
                binding.btnConnect.apply {
                    setText(StrongSwanR.string.state_connecting)
                    setBackgroundColor(ContextCompat.getColor(context, R.color.color_connecting))
                }
            }

            else -> {
            }
        }
    }

    companion object {
        /**
         * Sentinel compared against getDrawableIdByName's result to mean that no drawable with
         * that name was found.
         */
        private const val DEFAULT_FLAG = -1
    }
}
