/*
 * Keeps the process in the foreground while a tunnel runs: each start command builds the connected
 * notification from the plugin's last saved body text, or a fixed default when that is empty, and
 * shows it under WireguardFlutterPlugin.NOTIF_ID.
 */
package billion.group.wireguard_flutter

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service giữ tiến trình khi hầm đang chạy.
 */
class VpnForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val body = WireguardFlutterPlugin.sLastBody
                .ifEmpty { "Đang bảo vệ kết nối" }
            val notif = WireguardFlutterPlugin.buildConnectedNotif(this, body)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(WireguardFlutterPlugin.NOTIF_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(WireguardFlutterPlugin.NOTIF_ID, notif)
            }
        } catch (t: Throwable) {
            Log.e("NVPN", "VpnForegroundService.onStartCommand: ${t.message}")
            // If building or showing the notification throws, the service stops itself, and
            // START_NOT_STICKY keeps the system from recreating it.
            try { stopSelf() } catch (_: Throwable) {}
        }
        return Service.START_NOT_STICKY
    }
}
