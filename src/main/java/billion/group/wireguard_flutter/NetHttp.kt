/*
 * Performs one HTTP request and returns its status and UTF-8 body. Without an IP it hands the work
 * to an HttpURLConnection from the caller. With an IP it dials that address itself, adds TLS for
 * https, writes an HTTP/1.1 request by hand and parses the reply with docPhanHoi, docDong and
 * docDu. The caller supplies the socket and connection factories, so they can be bound to a chosen
 * network.
 */
package billion.group.wireguard_flutter

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** One HTTP exchange over sockets and connections that the caller opens (on a chosen network). */
object NetHttp {
    class KetQua(val status: Int, val body: String)

    fun interface MoSocket { fun mo(): Socket }
    fun interface MoKetNoi { fun mo(url: URL): URLConnection }

    /** The timeout asked for by Dart, kept within 1..60 s; missing gives 15 s. */
    fun timeoutHopLe(timeoutMs: Any?): Int =
        ((timeoutMs as? Number)?.toLong() ?: 15_000L).coerceIn(1_000L, 60_000L).toInt()

    /**
     * Without [ip] the connection comes from [moKetNoi], which resolves the host itself. With [ip]
     * a socket from [moSocket] goes to that address, TLS names the URL's host (checked by
     * [xacMinh]) and the request is written as HTTP/1.1 with the URL's host.
     */
    fun goi(
        url: String, method: String, headers: Map<String, String>, body: String?, timeoutMs: Int,
        ip: String?, moSocket: MoSocket, moKetNoi: MoKetNoi, ssl: SSLSocketFactory, xacMinh: HostnameVerifier,
    ): KetQua {
        val u = URL(url)
        if (ip.isNullOrBlank()) {
            val conn = moKetNoi.mo(u) as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // Statuses of 400 and above carry their body on errorStream, and a missing stream
                // gives an empty body.
                val luong = if (status >= 400) conn.errorStream else conn.inputStream
                return KetQua(status, luong?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
            } finally {
                conn.disconnect()
            }
        }
        val port = if (u.port > 0) u.port else u.defaultPort
        val tho = moSocket.mo()
        // soTimeout limits each read, while the connect call below limits only the dial; both use
        // the same value.
        tho.soTimeout = timeoutMs
        tho.connect(InetSocketAddress(InetAddress.getByName(ip), port), timeoutMs)
        // The TLS socket wraps the raw one with autoClose, so closing it in use also closes the
        // raw socket. It is created for the URL's host, not the IP.
        val sock = if (u.protocol != "https") tho else
            (ssl.createSocket(tho, u.host, port, true) as SSLSocket).also {
                it.startHandshake()
                if (!xacMinh.verify(u.host, it.session)) throw SSLPeerUnverifiedException("host ${u.host}")
            }
        sock.use {
            val duLieu = body?.toByteArray(Charsets.UTF_8)
            val yeuCau = StringBuilder("$method ${u.file.ifEmpty { "/" }} HTTP/1.1\r\n")
                .append("Host: ${u.authority}\r\nConnection: close\r\n")
            headers.forEach { (k, v) -> yeuCau.append("$k: $v\r\n") }
            if (duLieu != null) yeuCau.append("Content-Length: ${duLieu.size}\r\n")
            val ra = sock.getOutputStream()
            ra.write(yeuCau.append("\r\n").toString().toByteArray(Charsets.UTF_8))
            if (duLieu != null) ra.write(duLieu)
            ra.flush()
            return docPhanHoi(sock.getInputStream().buffered())
        }
    }

    private fun docPhanHoi(vao: InputStream): KetQua {
        val dong = docDong(vao) ?: throw IOException("khong co phan hoi")
        // The status is the second space-separated word, so HTTP/1.1 204 No Content gives 204; a
        // missing or non-numeric one throws.
        val status = dong.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("phan hoi sai: $dong")
        var doDai = -1L
        var chunked = false
        while (true) {
            val h = docDong(vao) ?: break
            if (h.isEmpty()) break
            val ten = h.substringBefore(':').trim().lowercase()
            val giaTri = h.substringAfter(':', "").trim()
            // A later Content-Length replaces an earlier one, and an unparsable value counts as
            // unknown.
            if (ten == "content-length") doDai = giaTri.toLongOrNull() ?: -1L
            if (ten == "transfer-encoding" && giaTri.lowercase().contains("chunked")) chunked = true
        }
        val out = ByteArrayOutputStream()
        when {
            chunked -> while (true) {
                // Chunk sizes are hex with any ;extension dropped, so 1a;x reads 26 bytes. Size 0
                // or an unreadable line ends the body, and trailers are not read.
                val n = docDong(vao)?.substringBefore(';')?.trim()?.toLongOrNull(16) ?: break
                if (n == 0L) break
                docDu(vao, n, out)
                // Consumes the line break that follows each chunk's data.
                docDong(vao)
            }
            doDai >= 0 -> docDu(vao, doDai, out)
            else -> vao.copyTo(out)
        }
        return KetQua(status, out.toString("UTF-8"))
    }

    private fun docDu(vao: InputStream, n: Long, out: ByteArrayOutputStream) {
        var con = n
        val buf = ByteArray(8192)
        while (con > 0) {
            val k = vao.read(buf, 0, minOf(buf.size.toLong(), con).toInt())
            // A stream that ends before n bytes throws instead of returning a short body.
            if (k < 0) throw IOException("het du lieu som")
            out.write(buf, 0, k)
            con -= k
        }
    }

    private fun docDong(vao: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = vao.read()
            // At the end of the stream a partial line is still returned; only an empty one gives
            // null.
            if (c < 0) return if (b.size() == 0) null else b.toString("UTF-8")
            if (c == '\n'.code) return b.toString("UTF-8").trimEnd('\r')
            b.write(c)
        }
    }
}
