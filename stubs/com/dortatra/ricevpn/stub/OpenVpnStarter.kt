// Stand-in for the OpenVPN start call (start the OpenVPN service with a profile's config) and its
// stop. No tunnel: start reads the config's "remote" line and, as the OpenVPN service does, tells
// the state by the broadcast ACTION_STATE with EXTRA_STATE "CONNECTED"; a config without a remote
// fails, and so does a start without the VPN consent. stop broadcasts "DISABLED".
package com.dortatra.ricevpn.stub

import android.content.Context
import android.content.Intent
import android.net.VpnService

object OpenVpnStarter {
    const val ACTION_STATE = "openvpn.action.STATE"
    const val EXTRA_STATE = "state"

    fun start(context: Context, data: ByteArray, name: String?) {
        check(VpnService.prepare(context) == null) { "no VPN consent" }
        String(data).lines().map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 2 && it[0] == "remote" }
            ?: throw IllegalArgumentException("no remote in the config of $name")
        send(context, "CONNECTED")
    }

    fun stop(context: Context) = send(context, "DISABLED")

    private fun send(context: Context, state: String) {
        context.sendBroadcast(
            Intent(ACTION_STATE).setPackage(context.packageName)
                .putExtra(EXTRA_STATE, state)
        )
    }
}
