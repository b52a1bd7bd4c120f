package billion.group.wireguard_flutter

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

// call http qua mang nen: socket mo bang mang nen (bypass VPN), verify
// hostname bang verifier mac dinh
internal suspend fun WireguardFlutterPlugin.httpQuaMangNen(
    call: MethodCall, result: MethodChannel.Result
) {
    // Failures below, including a missing url, go to the single catch, which reports them through
    // httpQuaKqError.
    val kq = try {
        val base = call.argument<String>("url") ?: throw IOException("thieu url")
        val method = call.argument<String>("method") ?: "POST"
        val body = call.argument<String>("body")
        val timeoutMs = NetHttp.timeoutHopLe(call.argument<Any?>("timeoutMs"))
        // ip optional: null -> NetHttp tu phan giai host
        val ip = call.argument<String?>("ip")
        val headersMap = call.argument<Map<String, Any?>>("headers") ?: emptyMap()
        // Null header values are dropped, and the rest are sent as their toString(), so a numeric
        // 5 becomes "5".
        val headers = headersMap.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap()

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no underlying network the call fails here rather than falling back to the default
        // route.
        val network = WireguardFlutterPlugin.chonMangNen(cm) ?: throw IOException("khong co mang nen")
        // socket + ket noi mo qua mang nen, khong qua VPN
        val ketQua = NetHttp.goi(
            base, method, headers, body, timeoutMs, ip,
            NetHttp.MoSocket { network.socketFactory.createSocket() },
            NetHttp.MoKetNoi { network.openConnection(it) },
            SSLSocketFactory.getDefault() as SSLSocketFactory,
            HttpsURLConnection.getDefaultHostnameVerifier()
        )
        // Logs only whether an ip was given, never the ip itself.
        Log.i(TAG, "VRPRE httpQuaMangNen ${ketQua.status} qua $network ip=${ip != null && ip.isNotBlank()}")
        ketQua
    } catch (t: Throwable) {
        Log.w(TAG, "VRPRE httpQuaMangNen loi: ${t.javaClass.simpleName} ${t.message}")
        // After the error is reported, the return skips the success reply, so the result is
        // answered once.
        withContext(Dispatchers.Main) { httpQuaKqError(result, t, this@httpQuaMangNen) }
        return
    }
    withContext(Dispatchers.Main) { httpQuaMangNen(result, kq, this@httpQuaMangNen) }
}
