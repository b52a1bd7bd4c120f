package billion.group.wireguard_flutter

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.net.DatagramSocket
import java.net.InetAddress

// vrmacdinh: kiem tra dia chi nguon mac dinh ra Internet co phai dia chi
// tunnel hay khong. Tra ve null khi khong mo duoc socket.
private suspend fun WireguardFlutterPlugin.defaultSourceIsTunnel(
    tunnelAddress: String, result: MethodChannel.Result
) {
    // connect UDP khong gui goi tin: chi de he thong chon dia chi nguon
    val socket = runCatching { DatagramSocket() }.getOrNull()
    var nguon: String? = null
    // null means no socket could be opened. false covers any later failure, including an
    // unparsable tunnelAddress.
    val active: Boolean? = if (socket == null) {
        null
    } else {
        var khop = false
        try {
            socket.connect(InetAddress.getByName("1.1.1.1"), 53)
            val local = socket.localAddress
            nguon = local?.hostAddress
            if (local != null) {
                khop = runCatching { local == InetAddress.getByName(tunnelAddress) }.getOrDefault(false)
            }
        } catch (e: Throwable) {
        }
        runCatching { socket.close() }
        khop
    }
    // Logs only when the source address changes, so repeated checks don't flood the log.
    if (active != true && nguon != macDinhNguonLog) {
        macDinhNguonLog = nguon
        Log.i(TAG, "VRMACDINH chua qua ham nguon=$nguon")
    }
    // Reset after a match, so a later mismatch is logged even if the source is the same as before.
    if (active == true) macDinhNguonLog = null
    flutterSuccess(result, active)
}
