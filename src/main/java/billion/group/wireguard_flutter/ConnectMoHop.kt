package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel

/** Checks the permission needed to connect, reporting through [result]. */
internal suspend fun connectMoHop(plugin: WireguardFlutterPlugin, result: MethodChannel.Result): Boolean {
    // The Boolean from checkPermission is returned to the caller unchanged.
    return plugin.checkPermission(result)
}
