/*
 * Routes connect and disconnect to the IKEv2, OpenVPN or WireGuard manager, and exposes the state
 * of whichever protocol is current. connect first reads the stored protocol ordinal. stateFlow
 * follows both changes of protocol and the states of all three managers.
 */
package com.dortatra.ricevpn.core.manager

import android.content.Context
import com.dortatra.ricevpn.data.model.ProtocolEnum
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.stub.OpenVpnStarter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.strongswan.android.logic.VpnStateService.State

/**
 * Connects through the manager of the stored protocol; the state is that manager's.
 */
@Singleton
class ProtocolManager @Inject constructor(
    private val storeManager: PreferencesManager,
    val ikev2Manager: IKEV2ManagerImpl,
    val openVpnManager: OpenVPNManager,
    val wireguardManager: WireguardManager,
) {
    /**
     * This starts as IKEv2 until it is set; the stored setting is not read here.
     */
    private val protocolFlow = MutableStateFlow(ProtocolEnum.IKEv2)

    var protocol: ProtocolEnum
        get() = protocolFlow.value
        set(value) {
            protocolFlow.value = value
        }

    /**
     * A null IKEv2 state counts as DISABLED. For example, protocol OpenVPN with the states
     * CONNECTED, DISABLED, DISABLED gives DISABLED. Repeats are dropped, so a change in a manager
     * that is not selected emits nothing.
     */
    val stateFlow: Flow<State> = combine(
        protocolFlow,
        combine(ikev2Manager.vpnState, openVpnManager.state, wireguardManager.stateFlow) { ike, ovpn, wg ->
            stateTriple(ike ?: State.DISABLED, ovpn, wg)
        }
    ) { protocol, states -> pick(protocol, states) }.distinctUntilChanged()

    /**
     * A snapshot of the same choice, taken from the current values without collecting.
     */
    val state: State
        get() = pick(
            protocol,
            stateTriple(ikev2Manager.vpnState.value ?: State.DISABLED, openVpnManager.state.value, wireguardManager.stateFlow.value)
        )

    /**
     * The when is exhaustive, so a new ProtocolEnum entry is a compile error here until it is
     * mapped.
     */
    private fun pick(protocol: ProtocolEnum, states: Triple<State, State, State>) = when (protocol) {
        ProtocolEnum.IKEv2 -> states.first
        ProtocolEnum.OpenVPN -> states.second
        ProtocolEnum.Wireguard -> states.third
    }

    suspend fun connect(context: Context, server: VpnServer) {
        // Falls back to IKEv2's ordinal when no protocol was stored.
        handleProtocolIndex(storeManager.read(PreferenceKeys.protocol, ProtocolEnum.IKEv2.ordinal))
        when (protocol) {
            ProtocolEnum.IKEv2 -> ikev2Manager.connect(context, server)
            // The casts hold because ManagerModule binds these implementations; any other binding
            // would throw ClassCastException. A null config is sent as empty bytes.
            ProtocolEnum.OpenVPN -> (openVpnManager as OpenVPNManagerImpl).connect(server.config.orEmpty().toByteArray(), server)
            ProtocolEnum.Wireguard -> (wireguardManager as WireguardManagerImpl).connect(server)
        }
    }

    suspend fun disconnect() {
        when (protocol) {
            ProtocolEnum.IKEv2 -> ikev2Manager.disconnect()
            ProtocolEnum.OpenVPN -> (openVpnManager as OpenVPNManagerImpl).run {
                disconnect()
                // Inside run, context is the OpenVPN manager's application context.
                OpenVpnStarter.stop(context)
            }
            ProtocolEnum.Wireguard -> (wireguardManager as WireguardManagerImpl).disconnect()
        }
    }
}
