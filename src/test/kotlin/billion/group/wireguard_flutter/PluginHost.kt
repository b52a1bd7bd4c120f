package billion.group.wireguard_flutter

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import keystore.AndroidKeyStoreStandIn
import org.amnezia.awg.backend.GoBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.CompletableFuture

/**
 * Does the Flutter engine's part for the plug-in under Robolectric: attaches it to an engine
 * (a messenger) and a FlutterActivity, listens to the stage events, sends method calls and waits
 * for their replies. It also plays the device: a validated Wi-Fi network, the services the
 * system creates when they are started, the user who answers the VPN consent dialog, and the
 * system's start of the always-on VPN.
 */
class PluginHost(private val consent: Boolean = true, private val log: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()!!
    val stages = mutableListOf<String>()
    val services = mutableListOf<Service>()
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    val plugin = WireguardFlutterPlugin()
    val activity: FlutterActivity

    init {
        // A fresh process: nothing left from an earlier run in this JVM.
        WireguardFlutterPlugin.apply { sBackend = null; sTunnel = null; sConfig = null; sHamNative = null; sChanFd = null }
        WireguardFlutterPlugin.datTrangThai("no_connection")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        GoBackend::class.java.getDeclaredField("vpnService").apply { isAccessible = true }.set(null, CompletableFuture<Any>())
        AndroidKeyStoreStandIn.install()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ShadowVpnService.setPrepareResult(if (consent) null else Intent("android.net.vpn.CONFIRM"))
        activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, object : BinaryMessenger {
            override fun send(channel: String, message: Any?) {
                val stage = (message as List<*>)[0].toString()
                stages += stage
                if (log) println("stage: $stage")
            }
            override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
                if (handler == null) handlers.remove(channel) else handlers[channel] = handler
            }
        }))
        plugin.onAttachedToActivity(activity.pluginBinding)
        handlers.getValue("billion.group.wireguard_flutter/wgstage").onMessage(MethodCall("listen", null)) {}
    }

    /** Sends the call and returns its reply: [value] on success, [code, message, details] on error, null if not implemented. */
    fun call(method: String, args: Any? = null): List<Any?>? {
        if (log) println("-> $method ${args ?: ""}")
        var reply: List<Any?>? = null
        var done = false
        handlers.getValue("billion.group.wireguard_flutter/wgcontrol").onMessage(MethodCall(method, args)) {
            reply = it as List<Any?>?; done = true
        }
        pump(10_000) { done }
        pump(300) { false }
        if (log) println("<- $method " + when (reply?.size) { null -> "not implemented"; 1 -> "success ${reply!![0]}"; else -> "error $reply" })
        return reply
    }

    /**
     * The system's always-on start: it starts [AlwaysOnStarter] with a null intent; runs until the
     * starter stops itself, then prints the notices that are up.
     */
    fun alwaysOn() {
        if (log) println("-> system starts AlwaysOnStarter (always-on VPN)")
        val starter = Robolectric.buildService(AlwaysOnStarter::class.java, null).create().startCommand(0, services.size + 1).get()
        services += starter
        pump(30_000) { shadowOf(starter).isStoppedBySelf }
        pump(300) { false }
        if (log) shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notice: ${it.extras.getString(Notification.EXTRA_TITLE)} ${it.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}")
        }
    }

    /** Runs the main looper and the device's part until [done] or [ms] pass. */
    fun pump(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { i ->
                val c = Class.forName(i.component!!.className).asSubclass(Service::class.java)
                services += Robolectric.buildService(c, i).create().startCommand(0, services.size + 1).get()
            }
            shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 10014 }?.let { r ->
                if (log) println("user accepts the VPN consent")
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null)
            }
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }
}
