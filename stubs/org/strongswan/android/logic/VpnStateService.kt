// Stand-in for strongSwan's VpnStateService (org.strongswan.android.logic). No tunnel: it keeps the
// state of the one IKEv2 connection that VpnProfileControlActivity starts and tells its listeners
// of each change (CONNECTING, then CONNECTED, or DISABLED without the VPN consent or for a profile
// without gateway or credentials; DISCONNECTING, then DISABLED).
package org.strongswan.android.logic

import android.content.Context
import android.net.VpnService
import java.util.concurrent.CopyOnWriteArraySet
import org.strongswan.android.data.VpnProfile

object VpnStateService {

    enum class State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    fun interface VpnStateListener {
        fun stateChanged()
    }

    private val listeners = CopyOnWriteArraySet<VpnStateListener>()

    @Volatile
    var state = State.DISABLED
        private set

    fun registerListener(listener: VpnStateListener) {
        listeners += listener
    }

    fun unregisterListener(listener: VpnStateListener) {
        listeners -= listener
    }

    @Synchronized
    fun connect(context: Context, profile: VpnProfile) {
        disconnect()
        setState(State.CONNECTING)
        val usable = VpnService.prepare(context) == null &&
            !profile.gateway.isNullOrBlank() && profile.username != null && profile.password != null
        if (usable) setState(State.CONNECTED) else disconnect()
    }

    @Synchronized
    fun disconnect() {
        if (state == State.DISABLED) return
        setState(State.DISCONNECTING)
        setState(State.DISABLED)
    }

    private fun setState(newState: State) {
        state = newState
        listeners.forEach { it.stateChanged() }
    }
}
