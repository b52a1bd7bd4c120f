package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel

/** Reports a "block_failed" error with [msg] to the Flutter side. */
internal suspend fun chanTamBlockFailed(result: MethodChannel.Result, msg: String) {
    // The message goes to Flutter as the error message; details are always null.
    result.error("block_failed", msg, null)
}
