/*
 * Runs the main screen. Callers pass actions through accept into the actions flow, and transform
 * routes each one to a handler. The handlers update uiState, save server and connection choices
 * through the preferences manager, and emit one-shot uiCommands such as navigation, dismiss,
 * result or loading commands for the view. At construction, init starts collectors that copy the
 * repository's user info, promotion, in-app products and the refuse preference into uiState, so
 * the state follows those sources without being asked. Logout and delete clear the stored session,
 * and a completed purchase is parsed, verified and answered with a loading command.
 */
package com.dortatra.ricevpn.presentations.main

import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.dortatra.ricevpn.core.base.BaseError
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.DoneEvent
import com.dortatra.ricevpn.core.dispatcher.DispatcherProvider
import com.dortatra.ricevpn.core.extension.LoggerFactory
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.data.event.AppEvents
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.response.PackageResponse
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.data.repository.ServerRepository
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.data.repository.UserRepositoryImpl
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class MainViewModel @Inject constructor(
    private val io: DispatcherProvider,
    private val serverRepository: ServerRepository,
    private val userRepository: UserRepository,
    private val storeManager: PreferencesManager,
    private val appEvents: AppEvents,
    private val gson: Gson,
) : BaseViewModel() {

    /**
     * One immutable MainUiState value is replaced with copy inside update, so concurrent handlers
     * each change only their own fields without losing the others' writes.
     */
    val uiState = MutableStateFlow(
        MainUiState(null, false, BestEnum.Connection, null, null, true, emptyList(), null)
    )
    /**
     * The collector is launched as soon as the flow is built, and every emitted action goes
     * through transform. The one-slot extra buffer lets emit return without waiting while
     * transform is busy.
     */
    val actions = MutableSharedFlow<MainAction>(extraBufferCapacity = 1).apply {
        onEach { transform(it) }.launchIn(viewModelScope)
    }
    /**
     * With replay = 1, a collector that subscribes late, such as a recreated screen, gets the last
     * command sent while it was away; MainFragment clears what its view already handled.
     */
    val uiCommands = MutableSharedFlow<UiCommand>(replay = 1)
    /**
     * Aliases for uiCommands and uiState; they return the same mutable flows, not read-only views.
     */
    val command get() = uiCommands
    val state get() = uiState

    /**
     * Both collectors run for the whole lifetime of viewModelScope.
     */
    init {
        observeUserInfo()
        observeRefuse()
    }

    /**
     * Emitting inside a launched coroutine lets this be called from code that can't suspend.
     */
    fun accept(action: MainAction) {
        viewModelScope.launch { actions.emit(action) }
    }

    /**
     * Three more names for accept; all of them end in transform.
     */
    infix fun dispatch(action: MainAction) = accept(action)
    fun onIntent(action: MainAction) = accept(action)
    fun sendEvent(action: MainAction) = accept(action)

    fun onEvent(event: MainEvent) {
        when (event) {
            MainEvent.Logout -> handleLogout()
            MainEvent.Delete -> handleDelete()
        }
    }

    /**
     * Only vpnState changes; the rest of the state is kept.
     */
    fun onEvent(event: MainUiEvent) {
        uiState.update { it.copy(vpnState = event.state) }
    }

    /**
     * The event's contents are not read; any finished scan counts as a successful login.
     */
    fun onEvent(event: QrCodeScanFinished) {
        sendCommand(LoginSuccessEvent)
    }

    fun openTab(tab: Tab) = sendCommand(NavigateCommand(tab))

    /**
     * A retrieve command chains the package info flow into a user info fetch (see
     * handleRetrieveUserInfo). Any other command is cast to UiCommand and emitted, so it must also
     * be a UiCommand or the cast throws.
     */
    fun sendCommand(command: MainUiCommand) {
        when (command) {
            MainUiCommand.RetrieveUserInfoCommand ->
                handleRetrieveUserInfo(userRepository.getPackageInfos()).launchIn(viewModelScope)
            is MainUiCommand.LocationSegmentCheckedCommand ->
                uiState.update { it.copy(isLocationSegmentChecked = command.isChecked) }
            else -> sendCommand(command as UiCommand)
        }
    }

    /**
     * This cast needs the injected repository to be UserRepositoryImpl, or construction fails with
     * a ClassCastException.
     */
    private fun observeUserInfo() {
        val repository = userRepository as UserRepositoryImpl
        // Any change of the user reaches uiState, such as premium after a purchase, not only a
        // new id.
        repository.userInfoState.filterNotNull()
            .distinctUntilChanged()
            .onEach { info -> uiState.update { it.copy(userInfo = info) } }
            .launchIn(viewModelScope)
        // combine waits until both the promotion and the product list have a non-null value. After
        // that, a change to either one writes both, pairing it with the latest value of the other.
        combine(repository.promotionInfo.filterNotNull(), repository.iaps.filterNotNull(), ::Pair)
            .onEach { (info, list) ->
                uiState.update { it.copy(iaps = list, promotion = info) }
                // debug trace of the promotion
                LoggerFactory.auto()
            }
            .launchIn(viewModelScope)
    }

    /**
     * The stored flag is read as false until it has been saved.
     */
    private fun observeRefuse() {
        storeManager.observe(PreferenceKeys.refuse, false)
            .onEach { refuse -> uiState.update { it.copy(refuse = refuse) } }
            .launchIn(viewModelScope)
    }

    /**
     * Refresh, server selection and connection-type selection each get their own coroutine, so a
     * slow handler does not hold up the actions collector. Any action not listed here is ignored.
     */
    private fun transform(action: MainAction) {
        when (action) {
            is MainAction.Refresh -> viewModelScope.launch { handleRefresh() }
            is MainAction.SelectServer -> viewModelScope.launch { handleSelectServer(action) }
            is MainAction.ConnectionTypeSelected -> viewModelScope.launch { handleConnectionTypeSelected(action) }
            MainAction.ConnectButtonTapped -> handleConnectButtonTapped()
            MainAction.SwapButtonTapped -> handleSwapButtonTapped()
            is MainAction.PurchaseCompleted -> handlePurchasesUpdated(action.purchase)
            else -> {}
        }
    }

    /**
     * A premium server without premium access only sends the user to the Expert tab; nothing is
     * saved. Otherwise the connection type is reset to Undefine, so a later connect tap keeps this
     * server instead of picking one (see handleConnectButtonTapped).
     */
    private suspend fun handleSelectServer(action: MainAction.SelectServer) {

        if (action.server.premium && !ProFeatureGate.hasPremiumAccess()) {
            uiCommands.emit(NavigateCommand(Tab.Expert))
        } else {
            uiState.update { it.copy(connection = BestEnum.Undefine, server = action.server) }
            uiCommands.emit(NavigateCommand(Tab.Home))
            storeManager.save(PreferenceKeys.serverJson, action.server.toJson(gson))
            // The enum is stored by ordinal, so reordering BestEnum changes what saved values
            // mean.
            storeManager.save(PreferenceKeys.connectionType, BestEnum.Undefine.ordinal)
            accept(MainAction.Refresh)
        }

    }

    /**
     * Clearing the server means the next connect tap picks a server for this connection type
     * through serverRepository.
     */
    private suspend fun handleConnectionTypeSelected(action: MainAction.ConnectionTypeSelected) {
        uiState.update { it.copy(connection = action.connection, server = null) }
        uiCommands.emit(NavigateCommand(Tab.Home))
        storeManager.save(PreferenceKeys.connectionType, action.connection.ordinal)
        accept(MainAction.Refresh)
    }

    /**
     * The dismiss command is sent 500 ms after a selection.
     */
    private suspend fun handleRefresh() {
        delay(500)
        uiCommands.emit(DismissCommand())
    }

    /**
     * A failed delete call is only printed. The session is still reset and loading is still
     * switched off.
     */
    private fun handleDelete() {
        viewModelScope.launch {
            try {
                (userRepository as UserRepositoryImpl).api.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            resetUserSession()
            uiCommands.emit(LoadingCommand(false))
        }
    }

    private fun handleLogout() {
        viewModelScope.launch {
            resetUserSession()
            uiCommands.emit(LoadingCommand(false))
        }
    }

    /**
     * observeUserInfo drops null values, so setting userInfoState to null does not by itself clear
     * uiState.userInfo.
     */
    private suspend fun resetUserSession() {
        val repository = userRepository as UserRepositoryImpl
        repository.userInfoState.value = null
        repository.saveSession("", false)
    }

    /**
     * A missing user counts as a guest, the same as an anonymous one.
     */
    val isGuest get() = uiState.value.userInfo == null || uiState.value.userInfo!!.isAnonymous

    /**
     * Each call launches its own coroutine, so commands sent close together may be emitted in any
     * order.
     */
    private fun sendCommand(uiCommand: UiCommand) {
        viewModelScope.launch {
            // debug trace of the command
            LoggerFactory.auto()
            uiCommands.emit(uiCommand)
        }
    }

    /**
     * The product id and purchase token are read from the purchase JSON. A missing key or a value
     * that isn't a string throws inside the flow. Each result emitted by verifyPurchase sends
     * LoadingCommand(true).
     */
    fun handlePurchasesUpdated(purchase: Purchase) {
        flow {
            val data = JSONObject(purchase.originalJson)
            val productId = data["productId"] as String
            val purchaseToken = data["purchaseToken"] as String
            emit(productId to purchaseToken)
        }.flatMapLatest { (productId, purchaseToken) ->
            (userRepository as UserRepositoryImpl).verifyPurchase(
                productId,
                purchaseToken
            )
        }.onEach {
            sendCommand(LoadingCommand(true))
        }.launchIn(viewModelScope)
    }

    /**
     * catch sits before onEach, so an error from the package info or user info flow becomes one
     * ShowErrorCommand and ends the chain. Each user info that does arrive sets
     * ProFeatureGate.premium from isPremium.
     */
    private fun handleRetrieveUserInfo(responses: Flow<PackageResponse>) = responses
        .flatMapLatest { userRepository.userInfo() }
        .catch { e ->
            uiCommands.emit(ShowErrorCommand(BaseError(e).message))
        }
        .onEach { info ->
            val isPro = info.isPremium
            ProFeatureGate.premium = isPro
        }

    /**
     * The current server's state, the connection type and the search value go to the repository,
     * which returns the replacement server. The new server is saved before it is shown.
     * ResultCommand follows one second later, and DoneEvent.End is sent last.
     */
    private fun handleSwapButtonTapped() {
        viewModelScope.launch {
            uiEvents.emit(DoneEvent.Start)

            val selectedServerState = uiState.value.server?.state
            val connectionType = uiState.value.connection

            val newServer = serverRepository.selectServer(
                connectionType,
                selectedServerState,
                uiState.value.search
            )

            storeManager.save(PreferenceKeys.serverJson, newServer.toJson(gson))
            uiState.update { it.copy(server = newServer) }

            delay(1_000)
            uiCommands.emit(ResultCommand)
            uiEvents.emit(DoneEvent.End)
        }
    }

    private fun handleConnectButtonTapped() {
        viewModelScope.launch {
            uiEvents.emit(DoneEvent.Start)
            // With no connection type (Undefine), the server chosen in handleSelectServer is kept.
            // With a type set, a server is picked using a null state.
            if (uiState.value.connection != BestEnum.Undefine) {
                // A connection type is selected: pick a server for it
                val value = serverRepository.selectServer(uiState.value.connection, null, uiState.value.search)
                storeManager.save(PreferenceKeys.serverJson, value.toJson(gson))
                uiState.update { it.copy(server = value) }
            }
            // TryConnect is tracked only when a server is set, but ResultCommand is sent either
            // way.
            uiState.value.server?.let { server ->
                appEvents.track(
                    AppEvents.Event.TryConnect,
                    mapOf("ServerName" to server.state, "ServerFee " to server.premium)
                )
            }
            uiCommands.emit(ResultCommand)
            uiEvents.emit(DoneEvent.End)
        }
    }
}
