package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel

/** Tells the Flutter side that the method is not implemented. */
internal suspend fun flutterNotImplementedReply(result: MethodChannel.Result) {
    // On the Dart side this surfaces as MissingPluginException, not PlatformException.
    result.notImplemented()
}
