/*
 * Listens for the OpenVPN service's state broadcasts. A receiver for the state action is
 * registered when the observed lifecycle is created and unregistered when it is destroyed. Each
 * broadcast's state extra is handled in a main-thread coroutine.
 */
package com.dortatra.ricevpn.core.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dortatra.ricevpn.stub.OpenVpnStarter
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.strongswan.android.logic.VpnStateService

/**
 * OpenVPN: receives the service's state broadcasts while the observed lifecycle lasts.
 */
@Singleton
class OpenVPNManagerImpl @Inject constructor(
    @ApplicationContext val context: Context,
) : OpenVPNManager, LifecycleEventObserver {

    override val state = MutableStateFlow(VpnStateService.State.DISABLED)
    val connectedTime = MutableStateFlow(0L)
    /**
     * A read-only view of connectedTime for the interface.
     */
    override val connectedAt: StateFlow<Long> = connectedTime
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guards against registering twice, and against unregistering a receiver that is not
     * registered, which unregisterReceiver rejects with an exception.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch {
                // Only CONNECTED and DISABLED are acted on; any other state, or a missing one, is
                // ignored.
                when (intent.getStringExtra(OpenVpnStarter.EXTRA_STATE)) {
                    "CONNECTED" -> onReceiveConnected()
                    "DISABLED" -> onReceiveDisabled()
                }
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE && !registered) {
            val filter = IntentFilter(OpenVpnStarter.ACTION_STATE)
            // From API 33 the flag is available, and it keeps other apps from sending this action
            // to the receiver; older versions take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            registered = true
        } else if (event == Lifecycle.Event.ON_DESTROY && registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }
}
