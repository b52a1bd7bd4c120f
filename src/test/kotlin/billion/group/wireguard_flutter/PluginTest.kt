/*
 * Drives the WireGuard plug-in through PluginHost, which plays the Flutter engine and the device,
 * and checks call replies and the stage events sent. Each test builds its own host; most connect
 * first with the shared config, then exercise one area: stats, server switching, blocking, HTTP
 * over the underlying network, the saved session and notification, or the always-on start.
 */
package billion.group.wireguard_flutter

import android.app.Notification
import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The plug-in's jobs through its method channel, as the Flutter engine drives it. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    /**
     * One interface and one peer routing all IPv4 traffic to a loopback endpoint; tests derive
     * variants by text replacement (excluded apps, another endpoint host, no endpoint).
     */
    private val cfg = "[Interface]\nPrivateKey = L/A8LT0phwd3+pRxuJ2g5HWfQqKLiFbUdVbSlgyYQkc=\nAddress = 10.8.0.2/32\n" +
        "[Peer]\nPublicKey = QMfdjNHnRZvhBS/iraFFttapTF8JiEAIIY8Er64dFJM=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"

    private fun connect(h: PluginHost) {
        // Replies are lists: a one-element list is success with its value, so [null] and [""] are
        // successful calls.
        assertEquals(listOf(null), h.call("initialize", mapOf("localizedDescription" to "wg0")))
        assertEquals(listOf(""), h.call("start", mapOf("wgQuickConfig" to cfg)))
        // Waits up to 3 s for a connected stage without asserting it.
        h.pump(3000) { "connected" in h.stages }
    }

    @Test
    fun initializeStartStatsStop() {
        val h = PluginHost(consent = false)
        // An error reply carries the code with null message and details.
        assertEquals(listOf("Invalid Name", null, null), h.call("initialize", mapOf("localizedDescription" to "bad name!")))
        connect(h)
        // With consent off the host has to answer the consent dialog, and the stages open with two
        // prepare events.
        assertEquals(listOf("prepare", "prepare", "connecting", "connected"), h.stages)
        assertEquals(listOf("connected"), h.call("stage"))
        val st = h.call("getStats")!![0] as Map<*, *>
        // Exact byte counts from the running tunnel and a non-zero last handshake.
        assertEquals(listOf(92L, 148L), listOf(st["rx"], st["tx"]))
        assertTrue(st["hs"] as Long > 0)
        h.call("stop")
        // drop(4) skips the connect stages; distinct tolerates repeated disconnecting or
        // disconnected events.
        assertEquals(listOf("disconnecting", "disconnected"), h.stages.drop(4).distinct())
        assertEquals(mapOf("rx" to 0L, "tx" to 0L, "hs" to 0L), h.call("getStats")!![0])
    }

    @Test
    fun switchingToASplitTunnelServerWhileConnectedGoesDownThenUp() {
        val h = PluginHost()
        connect(h)
        val before = h.stages.size
        val split = cfg.replace("Address", "ExcludedApplications = ${h.app.packageName}\nAddress").replace("127.0.0.1", "127.0.0.2")
        assertEquals(listOf(""), h.call("start", mapOf("wgQuickConfig" to split)))
        h.pump(3000) { "connected" in h.stages.drop(before) }
        // Switching while connected reports disconnected between connecting and connected, with no
        // disconnecting stage.
        assertEquals(listOf("prepare", "connecting", "disconnected", "connected"), h.stages.drop(before))
        assertEquals(listOf("connected"), h.call("stage"))
    }

    @Test
    fun blockUnblockByGenerationAndTtl() {
        val h = PluginHost()
        connect(h)
        // The block call returns its generation number and takes the tunnel down.
        val g = h.call("block", mapOf("ttlMs" to 60_000))!![0] as Int
        assertTrue(WireguardFlutterPlugin.chanLaHienTai())
        assertEquals("disconnected", h.stages.last())
        // An unblock with an older generation is ignored; only the current one lifts the block.
        h.call("unblock", mapOf("theHe" to g - 1))
        assertTrue(WireguardFlutterPlugin.chanLaHienTai())
        h.call("unblock", mapOf("theHe" to g))
        assertFalse(WireguardFlutterPlugin.chanLaHienTai())
        h.call("block", mapOf("ttlMs" to 1000))
        // With a 1 s ttl the block lapses by itself; the pump allows up to 4 s.
        h.pump(4000) { !WireguardFlutterPlugin.chanLaHienTai() }
        assertFalse(WireguardFlutterPlugin.chanLaHienTai())
    }

    @Test
    fun httpOverUnderlyingNetworkAndNetworkStates() {
        // Port 0 lets the system pick a free port; the echo answers 201 with the method, the X-N
        // header and the body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { ex ->
            val out = "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-N")} ${ex.requestBody.readBytes().decodeToString()}"
            ex.sendResponseHeaders(201, 0)
            ex.responseBody.use { it.write(out.toByteArray()) }
        }
        server.start()
        try {
            val h = PluginHost()
            val url = "http://localhost:${server.address.port}/echo"
            // With a body the echo sees a POST, and the integer header value arrives as the text
            // 5.
            val r = h.call("httpQuaMangNen", mapOf("url" to url, "ip" to "127.0.0.1", "body" to "hi", "headers" to mapOf("X-N" to 5)))
            assertEquals(mapOf("status" to 201, "body" to "POST 5 hi"), r!![0])
            // Without a url the call still succeeds, with NET as its value.
            assertEquals("NET", h.call("httpQuaMangNen", mapOf("ip" to "127.0.0.1"))!![0])
            assertEquals(listOf("wifi"), h.call("loaiMang"))
            assertEquals(listOf(mapOf("pdns" to "na", "ghim" to false)), h.call("privateDnsState"))
            assertEquals(listOf(null), h.call("lockdownState"))
            assertEquals(listOf(false), h.call("vpnMacDinh"))
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0)
        }
    }

    @Test
    fun lastSessionNotificationActionsAndForegroundService() {
        val h = PluginHost()
        assertEquals(listOf(true), h.call("luuPhienCuoi", mapOf("json" to "{\"proto\":\"wg\"}")))
        // Read back directly from LastSessionKeystore, exactly as saved.
        assertEquals("{\"proto\":\"wg\"}", LastSessionKeystore.open(h.app, false).load())
        assertEquals(listOf(true), h.call("xoaPhienCuoi"))
        assertNull(LastSessionKeystore.open(h.app, false).load())

        val nm = shadowOf(h.app.getSystemService(NotificationManager::class.java))
        // Set before connecting; the notification title combines flag and location.
        h.call("updateNotifInfo", mapOf("flag" to "VN", "location" to "Hanoi"))
        connect(h)
        h.pump(3000) { nm.getNotification(1001) != null }
        val n = nm.getNotification(1001)
        assertEquals("VN RalnoRia — Hanoi", n.extras.getString(Notification.EXTRA_TITLE))
        val fgs = h.services.filterIsInstance<VpnForegroundService>().single()
        assertEquals(1001, shadowOf(fgs).lastForegroundNotificationId)

        // The notification's first action toggles: it disconnects here and, sent again from the
        // refreshed notification, reconnects.
        n.actions[0].actionIntent.send()
        h.pump(3000) { h.stages.last() == "disconnected" }
        assertEquals(listOf("disconnecting", "disconnected"), h.stages.takeLast(2))
        nm.getNotification(1001).actions[0].actionIntent.send()
        h.pump(3000) { h.stages.last() == "connected" }
        assertEquals("connected", h.stages.last())
        h.call("stop")
        // Stopping keeps the notification; only hideNotif removes it.
        assertNotNull(nm.getNotification(1001))
        h.call("hideNotif")
        assertNull(nm.getNotification(1001))
    }

    @Test
    fun alwaysOnStarterRestoresTheSavedSession() {
        val h = PluginHost()
        val nm = shadowOf(h.app.getSystemService(NotificationManager::class.java))
        h.alwaysOn()
        assertNotNull(nm.getNotification(AlwaysOnStarter.NOTIF_ID_TAP))

        // No handshake within the wait (a peer without an endpoint): the tunnel is dropped, with the tap notice.
        h.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Notices were cleared just above, so a tap notice found below was posted by this run.
        LastSessionKeystore.open(h.app, true).save(JSONObject(mapOf("proto" to "wg", "wgQuick" to cfg.replace("Endpoint = 127.0.0.1:51820\n", ""))).toString())
        h.alwaysOn()
        assertEquals("disconnected", WireguardFlutterPlugin.status)
        assertNotNull(nm.getNotification(AlwaysOnStarter.NOTIF_ID_TAP))
        assertTrue(WireguardFlutterPlugin.sBackend!!.runningTunnelNames.isEmpty())

        val session = JSONObject(mapOf("proto" to "wg", "wgQuick" to cfg, "server" to mapOf("name" to "Hue", "cc" to "VN")))
        assertEquals(listOf(true), h.call("luuPhienCuoi", mapOf("json" to session.toString())))
        h.alwaysOn()
        // A complete session connects, takes its location from the server name and leaves no tap
        // notice behind.
        assertEquals("connected", WireguardFlutterPlugin.status)
        assertEquals("connected", h.stages.last())
        assertEquals("Hue", WireguardFlutterPlugin.sLocation)
        assertNull(nm.getNotification(AlwaysOnStarter.NOTIF_ID_TAP))
        assertTrue(h.services.any { it is VpnForegroundService })
    }
}
