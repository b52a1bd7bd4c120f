package billion.group.wireguard_flutter

import android.util.Log

/** Runs every queued job from the plugin's queue, logging failures and carrying on. */
internal suspend fun runChanHang(plugin: WireguardFlutterPlugin) {
    for (job in plugin.chanHang) {
        // Catching Throwable per job keeps one failing job from stopping the rest.
        try {
            job()
        } catch (e: Throwable) {
            Log.e(plugin.TAG, "VRCHAN hang doi loi: ${e.message}")
        }
    }
}
