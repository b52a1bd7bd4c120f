package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel

/** Reports [errorCode] as an error to the Flutter side. */
internal suspend fun flutterErrorReply(result: MethodChannel.Result, errorCode: String) {
    // Only the code is sent; the message and details are always null.
    result.error(errorCode, null, null)
}
