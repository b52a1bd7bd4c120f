package billion.group.wireguard_flutter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** The status notification's Disconnect and Connect actions. */
class VpnActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // staticSetDown/staticSetUp block on the backend, so they run off the main thread.
        val pending = goAsync()
        Thread {
            try {
                when (intent.action) {
                    WireguardFlutterPlugin.ACTION_DISCONNECT -> WireguardFlutterPlugin.staticSetDown(context)
                    WireguardFlutterPlugin.ACTION_CONNECT -> WireguardFlutterPlugin.staticSetUp(context)
                }
            } catch (e: Throwable) {
                Log.e("NVPN", "VpnActionReceiver ${intent.action}: $e", e)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
