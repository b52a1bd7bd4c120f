/*
 * Connects and disconnects WireGuard tunnels. The backend is set up in a background coroutine at
 * construction and handed over through BackendProvider, so any call that awaits it suspends until
 * it is ready. Failures in connect and disconnect are reported, not thrown.
 */
package com.dortatra.ricevpn.core.manager

import android.content.Context
import com.dortatra.ricevpn.data.model.VpnServer
import com.wireguard.android.backend.Backend
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.strongswan.android.logic.VpnStateService

/**
 * WireGuard through GoBackend, which is made once in the background.
 */
@Singleton
class WireguardManagerImpl @Inject constructor(
    @ApplicationContext val context: Context,
) : WireguardManager {

    override val stateFlow = MutableStateFlow(VpnStateService.State.DISABLED)
    val connectedSinceFlow = MutableStateFlow(0L)
    override val connectedAt: StateFlow<Long> = connectedSinceFlow
    val backendProvider = BackendProvider()
    var connectedServer: VpnServer? = null

    init {
        CoroutineScope(Dispatchers.Default).launch { initBackend() }
    }

    suspend fun connect(vpnServer: VpnServer) {
        try {
            connectTunnel(vpnServer)
        } catch (e: Exception) {
            reportException(e)
        }
    }

    suspend fun disconnect() {
        try {
            disconnectTunnel()
        } catch (e: Exception) {
            reportException(e)
        }
    }

    class BackendProvider {
        /**
         * Completes at most once: later setBackend calls are ignored, and awaitBackend returns the
         * first value to every caller.
         */
        private val backend = CompletableDeferred<Backend>()

        fun setBackend(value: Backend) {
            backend.complete(value)
        }

        suspend fun awaitBackend(): Backend = backend.await()
    }
}
