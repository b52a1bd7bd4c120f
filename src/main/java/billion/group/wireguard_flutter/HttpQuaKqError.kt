package billion.group.wireguard_flutter

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/** Reports the HTTP failure [e] to Flutter as a "NET" error, logging if the reply fails. */
internal suspend fun httpQuaKqError(
    result: MethodChannel.Result, e: Throwable, plugin: WireguardFlutterPlugin): Result<Unit> {
    return runCatching {
        // A null exception message is printed as text, e.g. "IOException: null".
        result.error("NET", "${e.javaClass.simpleName}: ${e.message}", null)
    }
        .onFailure { err -> Log.w(plugin.TAG, "VRPRE httpQuaMangNen tra loi loi: ${err.message}") }
}
