package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel

/** Sends [value] as a successful reply to the Flutter side. */
internal suspend fun flutterSuccessReply(result: MethodChannel.Result, value: Any?) {
    // The value must be a type the channel's message codec can encode.
    result.success(value)
}
