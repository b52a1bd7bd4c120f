/*
 * Finishes a connect request held during the permission wait: a changed generation counter means
 * the request is stale, so it answers with an empty string; otherwise it connects.
 */
package billion.group.wireguard_flutter

import io.flutter.plugin.common.MethodChannel

private suspend fun WireguardFlutterPlugin.connectAfterConsent(
    pendingResult: MethodChannel.Result?, pendingConfig: String, genAtStart: Int
) {
    try {
        val bienMat = synchronized(quyenLock) { genAtStart != quyenGen }
        if (bienMat) {
            pendingResult?.let { flutterSuccess(it, "") }
        } else {
            doConnect(pendingConfig, pendingResult)
        }
    } finally {
        synchronized(quyenLock) {
            // The waiting flag stays set while another config is still pending.
            if (this.pendingConfig == null) WireguardFlutterPlugin.sNoiChoQuyen = false
        }
    }
}
