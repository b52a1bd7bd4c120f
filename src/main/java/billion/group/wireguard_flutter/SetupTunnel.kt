/*
 * Validates and stores the tunnel name, answering null; an invalid name returns an error and
 * leaves the stored name untouched.
 */
package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel
import org.amnezia.awg.backend.Tunnel

internal suspend fun WireguardFlutterPlugin.setupTunnel(
    localizedDescription: String, result: MethodChannel.Result
) {
    if (Tunnel.isNameInvalid(localizedDescription)) {
        return flutterError(result, "Invalid Name")
    }
    this.tunnelName = localizedDescription
    result.success(null)
}
