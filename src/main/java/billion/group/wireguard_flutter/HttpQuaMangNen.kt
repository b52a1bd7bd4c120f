package billion.group.wireguard_flutter

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/** Replies to Flutter with the HTTP status and body, logging if the reply fails. */
internal suspend fun httpQuaMangNen(
    result: MethodChannel.Result, kq: NetHttp.KetQua, plugin: WireguardFlutterPlugin) {
    // A failing reply is logged and swallowed, so it never reaches the caller.
    runCatching {
        result.success(
            mapOf("status" to kq.status, "body" to kq.body))
    }
        .onFailure { e -> Log.w(plugin.TAG, "VRPRE httpQuaMangNen tra loi loi: ${e.message}") }
}
