/*
 * Bridges strongSwan's VpnStateService to flows the app reads. Lifecycle events register and
 * unregister this object as the service's listener. On each state callback it reads the service
 * state at that moment and hands it to a coroutine on the main thread. connect lends the caller's
 * context only for the length of the call.
 */
package com.dortatra.ricevpn.core.manager

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dortatra.ricevpn.data.model.VpnServer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.strongswan.android.logic.VpnStateService

/**
 * IKEv2 through strongSwan: listens to its state service while the observed lifecycle lasts.
 */
@Singleton
class IKEV2ManagerImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
) : LifecycleEventObserver, VpnStateService.VpnStateListener {

    /** The profile activity is started from the context that connect is given. */
    var context: Context = appContext
        /**
         * Only connect changes it, and it always puts the application context back.
         */
        private set
    internal val dataSource = dataSourceFactory()
    val dispatcher = Dispatchers.Main
    val connectedAt = MutableStateFlow(0L)
    val vpnState = MutableStateFlow<VpnStateService.State?>(VpnStateService.State.DISABLED)
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones; Main.immediate runs the
     * work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            VpnStateService.registerListener(this)
            // Pulls the current state right away instead of waiting for the next change.
            stateChanged()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            VpnStateService.unregisterListener(this)
        }
    }

    override fun stateChanged() {
        val state = VpnStateService.state
        scope.launch { IKEV2ManagerImplStateChanged(this@IKEV2ManagerImpl, state)() }
    }

    suspend fun connect(context: Context, vpnServer: VpnServer) {
        this.context = context
        try {
            IKEV2ManagerImplConnect(this, vpnServer)()
        } finally {
            // This runs even on failure or cancellation, so the caller's context is not held after
            // the call.
            this.context = appContext
        }
    }

    fun disconnect() = VpnStateService.disconnect()
}
