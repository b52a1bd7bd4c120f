/*
 * Bridges a Flutter app to the AmneziaWG GoBackend. It starts and stops the real tunnel, raises
 * and lifts a blocking tunnel that captures all traffic, and keeps a foreground service and status
 * notification in step with the tunnel stage. Method calls arrive on the wgcontrol channel, and
 * stage strings go back on the wgstage event stream. Tunnel-changing jobs run one at a time
 * through the chanHang queue, and backend transitions happen under sLock. The companion holds
 * state that must outlive the plugin instance, such as backend, tunnel, config, block descriptor
 * and pinned network, so native callbacks and notification actions can act without it.
 */
package billion.group.wireguard_flutter

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import billion.group.wireguard_flutter.httpQuaMangNen as httpQuaMangNenQuaNetHttp
import billion.group.wireguard_flutter.setupTunnel as setupTunnelKiemTen

/** Flutter plugin driving the AmneziaWG backend, the blocking tunnel and the VPN status notification. */
class WireguardFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {

    /**
     * Process-wide state and helpers. Instance methods copy tunnel, config and backend into these
     * fields in handleNotif, so the static paths (reassert, staticSetUp, staticSetDown,
     * hamNativeDoiTrangThai) can work after the plugin is detached or before one exists.
     */
    companion object {
        /**
         * Last stage string; written by updateStage, by hamNativeDoiTrangThai and directly by the
         * "start" call, and returned as-is by the "stage" method.
         */
        internal var state = "no_connection"

        val status: String
            get() = state

        /**
         * Monitor held around every backend setState that competes with the block, and around
         * every goChanLocked call, so a connect, disconnect, block or reassert never sees a
         * half-changed block descriptor.
         */
        val sLock = Object()
        /**
         * Single thread, so saving and clearing the last session (xoaPhienNen and phienCuoi) run
         * strictly in submission order and never interleave.
         */
        private val phienHang = Executors.newSingleThreadExecutor()

        /**
         * Shared backend, created once by backendChung and reused by both the companion and the
         * plugin instance.
         */
        @Volatile var sBackend: Backend? = null
        @Volatile var sTunnel: Tunnel? = null
        @Volatile var sConfig: Config? = null
        /**
         * Tunnel adopted by hamNativeDoiTrangThai after a native UP; cleared under sLock by
         * doConnect, disconnect and chanTam before they change state themselves.
         */
        @Volatile var sHamNative: Tunnel? = null
        /**
         * Incremented for each app command (start, stop, block, unblock, a granted connect,
         * staticSetDown); only the increments are shown.
         */
        @Volatile var sLenhApp = 0
        /**
         * Time in milliseconds of the last reassert that passed the 8-second throttle.
         */
        @Volatile var sLastReassert = 0L
        @Volatile var sFlag = "\uD83D\uDEE1"
        @Volatile var sLocation = "RalnoRia"
        /**
         * Network callback registered by registerNetWatch; non-null means a watcher is active,
         * which keeps registration single.
         */
        @Volatile var sNetCallback: ConnectivityManager.NetworkCallback? = null

        /**
         * Descriptor of the blocking interface; non-null means the block is up (chanLaHienTai).
         * Closing it removes that interface.
         */
        @Volatile var sChanFd: ParcelFileDescriptor? = null
        /**
         * Config whose app include and exclude lists were copied into the current block, reused
         * when a new block replaces an old one with no real tunnel up.
         */
        @Volatile var sChanCfg: Config? = null
        /**
         * Connectivity manager that pinned the process in ghimMang; non-null is reported as "ghim"
         * by privateDnsState and tells boGhimMang there is something to undo.
         */
        @Volatile var sChanCm: ConnectivityManager? = null

        /**
         * True only while chanTam takes the real tunnel down, so onRealState swallows the state
         * change this causes.
         */
        @Volatile var sNuotStageThat = false
        /**
         * Block generation. goChanLocked and chanTam both increment it, so a TTL job or an unblock
         * carrying an older generation can tell it no longer owns the block.
         */
        @Volatile var chanTheHe = 0

        /**
         * True while a start waits on the VPN consent dialog; cleared once the queued job
         * finishes, unless a newer pendingConfig is still waiting.
         */
        @Volatile var sNoiChoQuyen = false

        /**
         * Attached plugin instance, used by companion code to push stages to Dart; null when no
         * engine is attached.
         */
        @Volatile var sPlugin: WireguardFlutterPlugin? = null

        /**
         * Brings the stored tunnel back UP, called by the network watcher when a non-VPN internet
         * network appears. Calls within 8000 ms of the last one are dropped: with a last call at
         * 10000 and now 15000, the gap of 5000 returns early.
         */
        internal fun reassert(ctx: Context) {
            val now = System.currentTimeMillis()
            if (now - sLastReassert < 8000) return
            sLastReassert = now

            // The timestamp is updated before these checks, so a call with no tunnel or config
            // still uses up the 8-second window.
            val t = sTunnel ?: return
            val c = sConfig ?: return
            // setState runs on a new thread so the connectivity callback thread is not held while
            // the backend works.
            Thread {
                try {
                    val b = backendChung(ctx)
                    synchronized(sLock) {
                        // While the blocking tunnel is up, bringing the real tunnel up here would
                        // undo the block, so the reassert is skipped.
                        if (chanLaHienTai()) {
                            Log.i("NVPN", "VRCHAN bo qua reassert (dang ham chan)")
                            return@Thread
                        }
                        b.setState(t, Tunnel.State.UP, c)
                    }
                } catch (e: Throwable) {
                    Log.e("NVPN", "reassert: ${e.message}")
                }
            }.start()
        }

        /**
         * Clears the stored last session on the phienHang thread. Errors both from the keystore
         * and from submitting the job are swallowed, and only the result is logged with the reason
         * string.
         */
        fun xoaPhienNen(ctx: Context, why: String) {
            val app = ctx.applicationContext
            try {
                phienHang.execute {
                    var ok = false
                    try {
                        ok = LastSessionKeystore.open(app, false).clear()
                    } catch (_: Throwable) { }
                    Log.i("NVPN", "VRAO xoa phien cuoi ($why) ok=$ok")
                }
            } catch (_: Throwable) { }
        }

        /**
         * True only for a non-null network whose capabilities include the VPN transport; null
         * capabilities count as not VPN.
         */
        private fun laVpn(cm: ConnectivityManager, n: Network?): Boolean = n != null &&
            (cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)

        // Non-VPN internet network: validated Wi-Fi/Ethernet first, then any validated one, then the first.
        fun chonMangNen(cm: ConnectivityManager): Network? {
            // Keeps only networks that have readable capabilities, offer internet, are flagged
            // not-VPN and carry no VPN transport.
            val ungVien = cm.allNetworks.mapNotNull { n ->
                val caps = try { cm.getNetworkCapabilities(n) } catch (_: Throwable) { null }
                n to (caps ?: return@mapNotNull null)
            }.filter { (_, caps) ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
            // Three passes in order of preference. With cellular validated and Wi-Fi unvalidated,
            // the first pass finds nothing, and the second picks cellular; with no validated
            // network at all, the first candidate in allNetworks order is returned.
            val chon = ungVien.firstOrNull { (_, caps) ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
                ?: ungVien.firstOrNull { (_, caps) ->
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                ?: ungVien.firstOrNull()
            // Null when no candidate survives the filter.
            return chon?.first
        }

        /**
         * Binds the whole process to the given underlying network so the app's own sockets skip
         * the blocking tunnel. Returns whether the bind succeeded.
         */
        fun ghimMang(cm: ConnectivityManager, n: Network?): Boolean {
            // Recorded before the null check, so boGhimMang later still runs its unbind even when
            // no network was found here.
            sChanCm = cm
            if (n == null) {
                Log.w("NVPN", "VRCHAN khong co mang nen -> giu ham chan, dang ky se loi nhu mat mang")
                return false
            }
            // A thrown exception is logged and counted as a failed bind.
            val ok = try { cm.bindProcessToNetwork(n) } catch (e: Throwable) {
                Log.e("NVPN", "VRCHAN ghim mang loi: ${e.message}"); false
            }
            Log.i("NVPN", "VRCHAN ghim mang nen $n ok=$ok")
            return ok
        }

        /**
         * Undoes ghimMang by binding the process to no network. Clearing sChanCm first makes a
         * second call a no-op.
         */
        fun boGhimMang() {
            val cm = sChanCm ?: return
            sChanCm = null
            try {
                cm.bindProcessToNetwork(null)
                Log.i("NVPN", "VRCHAN bo ghim mang nen")
            } catch (e: Throwable) {
                Log.e("NVPN", "VRCHAN bo ghim mang loi: ${e.message}")
            }
        }

        /**
         * On a separate thread, checks whether VPN consent is still held; a non-null prepare
         * intent means it is not, and the saved last session is then cleared.
         */
        fun kiemThuHoi(ctx: Context) {
            val app = ctx.applicationContext
            Thread {
                try {
                    if (VpnService.prepare(app) != null) {
                        xoaPhienNen(app, "mat quyen VPN")
                    }
                } catch (_: Throwable) { }
            }.start()
        }

        /**
         * Whether a blocking tunnel is up, judged only by a held descriptor.
         */
        fun chanLaHienTai(): Boolean = sChanFd != null

        /**
         * Reads GoBackend's private currentConfig field by reflection to get the config actually
         * running. Falls back to duPhong when the field is missing, inaccessible, null or not a
         * Config.
         */
        fun cauHinhDangChay(b: Backend, duPhong: Config?): Config? {
            return try {
                val f = GoBackend::class.java.getDeclaredField("currentConfig")
                f.isAccessible = true
                (f.get(b) as? Config) ?: duPhong
            } catch (e: Throwable) { duPhong }
        }

        /**
         * Lifts the blocking tunnel; the caller must hold sLock. Returns false when there is no
         * block, true after it is lifted, which staticSetDown uses to decide whether a stage must
         * be sent.
         */
        fun goChanLocked(why: String): Boolean {
            val fd = sChanFd ?: return false
            sChanFd = null
            sChanCfg = null
            // Bumping the generation cancels any pending TTL job for the block just removed.
            chanTheHe++
            try { fd.close() } catch (e: Throwable) {
                Log.e("NVPN", "VRCHAN dong fd ham chan ($why) loi: ${e.message}")
            }
            // The process pin exists only for the block, so it is dropped with it.
            boGhimMang()
            Log.i("NVPN", "VRCHAN go ham chan ($why)")
            return true
        }

        /**
         * Keeps the companion in step with tunnel state changes the app did not start. Only DOWN
         * and UP act, and any failure is logged.
         */
        fun hamNativeDoiTrangThai(ctx: Context, t: Tunnel, st: Tunnel.State) {
            try {
                when (st) {
                    Tunnel.State.DOWN -> {
                        // Consent is checked on every DOWN, even for tunnels this method did not
                        // adopt.
                        kiemThuHoi(ctx)
                        // Cleanup runs only for the tunnel this method adopted, so a DOWN from an
                        // app-driven stop does not tear down a service the instance path owns.
                        if (sHamNative !== t) return
                        sHamNative = null
                        unregisterNetWatch(ctx)
                        stopFgs(ctx)
                        try {
                            val mgr = NotificationManagerCompat.from(ctx)
                            mgr.notify(NOTIF_ID, buildDisconnectedNotif(ctx))
                        } catch (_: Throwable) { }
                        state = "disconnected"
                        sPlugin?.phatStageNative("disconnected")
                    }
                    Tunnel.State.UP -> {
                        // Adopts the tunnel only once, and only when it is the stored sTunnel.
                        // That tunnel is published by handleNotif, so unrelated tunnels are
                        // ignored.
                        if (sHamNative == null && sTunnel === t) {
                            sHamNative = t
                            startFgs(ctx)
                            registerNetWatch(ctx)
                            state = "connected"
                            sPlugin?.phatStageNative("connected")
                        }
                    }
                    else -> { /* bo qua */ }
                }
            } catch (e: Throwable) {
                Log.e("NVPN", "VRAO hamNativeDoiTrangThai: ${e.message}")
            }
        }

        internal fun datTrangThai(s: String) { state = s }
        /**
         * Stops the tunnel from outside the Flutter calls: it clears the saved session, lifts any
         * block and takes the stored tunnel DOWN. The stage is sent through the attached plugin,
         * if any.
         */
        fun staticSetDown(ctx: Context) {
            xoaPhienNen(ctx, "Ngat o thong bao")
            sLenhApp++
            val t = sTunnel ?: run {
                // With no stored tunnel, only the block can be lifted, and "disconnected" is sent
                // only if a block was actually removed.
                val phatStage = synchronized(sLock) { goChanLocked("notif") }
                if (phatStage) sPlugin?.emitStageExternal("disconnected")
                return
            }
            // "disconnecting" is sent before the lock is taken, so Dart sees it before the backend
            // starts work.
            sPlugin?.emitStageExternal("disconnecting")
            val b = backendChung(ctx)
            var theGiu = false
            synchronized(sLock) {
                // A failing getState is treated as not up.
                val dangUp = try { b.getState(t) == Tunnel.State.UP } catch (_: Throwable) { false }
                goChanLocked("notif")
                b.setState(t, Tunnel.State.DOWN, sConfig)
                // theGiu records that the tunnel was up before setState DOWN was called.
                if (dangUp) theGiu = true
            }
            // "disconnected" is sent here only when the tunnel was not up beforehand; when it was,
            // this method leaves that stage to the tunnel's own state-change path.
            if (!theGiu) sPlugin?.emitStageExternal("disconnected")
        }

        /**
         * Brings the stored tunnel UP with the stored config; it does nothing without both, or
         * while a block is active.
         */
        fun staticSetUp(ctx: Context) {
            val t = sTunnel ?: return
            val c = sConfig ?: return
            val b = backendChung(ctx)
            synchronized(sLock) {
                if (chanLaHienTai()) {
                    Log.i("NVPN", "VRCHAN bo qua staticSetUp (dang ham chan)")
                    return@synchronized
                }
                b.setState(t, Tunnel.State.UP, c)
            }
        }

        /**
         * Lazily creates the single GoBackend. The first read skips the lock once the backend
         * exists; the second read under sLock stops two threads from each creating one.
         */
        fun backendChung(ctx: Context): Backend {
            sBackend?.let { return it }
            synchronized(sLock) {
                // The application context is used so the backend does not hold an activity.
                return sBackend ?: GoBackend(ctx.applicationContext).also { sBackend = it }
            }
        }

        const val NOTIF_CHANNEL = "vpn_status"
        const val NOTIF_ID = 1001
        const val ACTION_DISCONNECT = "com.ralnoria.wg.DISCONNECT"
        const val ACTION_CONNECT = "com.ralnoria.wg.CONNECT"

        /**
         * Resolves the notification icon by name at runtime. It tries the drawable
         * ic_stat_ralnoria, then the mipmap ic_launcher, then the platform default; getIdentifier
         * returns 0 when a name is missing.
         */
        private fun smallIcon(ctx: Context): Int {
            val id = ctx.resources.getIdentifier("ic_stat_ralnoria", "drawable", ctx.packageName)
            if (id != 0) return id
            val fallback = ctx.resources.getIdentifier("ic_launcher", "mipmap", ctx.packageName)
            return if (fallback != 0) fallback else android.R.drawable.sym_def_app_icon
        }

        /**
         * Tap action that opens the app's launch activity; null when the package has no launch
         * intent, which leaves the notification without a tap target.
         */
        private fun tapPending(ctx: Context): PendingIntent? {
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getActivity(ctx, 100, intent, flags)
        }

        /**
         * Broadcast to VpnActionReceiver carrying the given action. FLAG_IMMUTABLE is required for
         * PendingIntents on recent Android, and FLAG_UPDATE_CURRENT refreshes an existing one.
         */
        internal fun actionPending(ctx: Context, action: String): PendingIntent {
            val i = Intent(ctx, VpnActionReceiver::class.java).setAction(action)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Disconnect uses request code 101 and every other action 102, so the two notification
            // buttons get separate PendingIntents.
            return PendingIntent.getBroadcast(ctx, if (action == ACTION_DISCONNECT) 101 else 102, i, flags)
        }

        /**
         * Notification channels exist only from Android O, and creation is skipped when the
         * channel is already registered.
         */
        private fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (nm.getNotificationChannel(NOTIF_CHANNEL) == null) {
                    val ch = NotificationChannel(NOTIF_CHANNEL, "Trạng thái VPN",
                        NotificationManager.IMPORTANCE_LOW)
                    ch.setShowBadge(false)
                    nm.createNotificationChannel(ch)
                }
            }
        }

        /**
         * Builder for the ongoing connected notification with a disconnect button.
         * showConnectedNotif keeps it and only updates its text on later ticks.
         */
        fun taoBuilderNoi(ctx: Context, tieuDe: String, body: String): NotificationCompat.Builder {
            ensureChannel(ctx)
            return NotificationCompat.Builder(ctx, NOTIF_CHANNEL)
                .setSmallIcon(smallIcon(ctx))
                .setContentTitle(tieuDe)
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(tapPending(ctx))
                .addAction(0, "Ngắt kết nối", actionPending(ctx, ACTION_DISCONNECT))
        }

        /**
         * Dismissable notification shown after a disconnect, with a reconnect button that
         * broadcasts ACTION_CONNECT.
         */
        fun buildDisconnectedNotif(ctx: Context): Notification {
            ensureChannel(ctx)
            return NotificationCompat.Builder(ctx, NOTIF_CHANNEL)
                .setSmallIcon(smallIcon(ctx))
                .setContentTitle("RalnoRia — Đã ngắt kết nối")
                .setContentText("Chạm \"Kết nối lại\" để bật bảo vệ")
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(tapPending(ctx))
                .addAction(0, "Kết nối lại", actionPending(ctx, ACTION_CONNECT))
                .build()
        }

        /**
         * Title uses the companion's sFlag and sLocation, so it matches what showConnectedNotif
         * posts from the plugin instance.
         */
        fun buildConnectedNotif(ctx: Context, body: String): Notification {
            return taoBuilderNoi(ctx, "$sFlag RalnoRia — $sLocation", body).build()
        }

        /**
         * Body of the last connected notification posted by showConnectedNotif.
         */
        @Volatile var sLastBody: String = ""

        /**
         * Starts VpnForegroundService with startForegroundService where the platform needs it;
         * failures are only logged.
         */
        fun startFgs(ctx: Context) {
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, VpnForegroundService::class.java)) }
            catch (e: Throwable) { Log.e("NVPN", "startFgs: ${e.message}") }
        }

        /**
         * Stopping a service that is not running is harmless, and errors are logged.
         */
        fun stopFgs(ctx: Context) {
            try { ctx.stopService(Intent(ctx, VpnForegroundService::class.java)) }
            catch (e: Throwable) { Log.e("NVPN", "stopFgs: ${e.message}") }
        }

        // GoBackend keeps its VpnService in a private future field "vpnService".
        private fun dichVuGoTuongLai(): Any? {
            // Read with a null receiver, so vpnService is a static field shared by every
            // GoBackend.
            val f = GoBackend::class.java.getDeclaredField("vpnService")
            f.isAccessible = true
            return f.get(null)
        }
        /**
         * Calls isDone by reflection, because the future's type is not public.
         */
        private fun tuongLaiXong(fut: Any): Boolean {
            val m = fut.javaClass.getDeclaredMethod("isDone")
            m.isAccessible = true
            return m.invoke(fut) as Boolean
        }
        /**
         * Calls the future's timed get by reflection. The InvocationTargetException wrapper is
         * removed so callers see the exception that get itself threw.
         */
        private fun layTuongLai(fut: Any, choMs: Long): Any? {
            val m = fut.javaClass.getDeclaredMethod("get", java.lang.Long.TYPE, TimeUnit::class.java)
            m.isAccessible = true
            return try { m.invoke(fut, choMs, TimeUnit.MILLISECONDS) }
            catch (e: InvocationTargetException) { throw e.targetException ?: e }
        }
        /**
         * Gets GoBackend's running VpnService, starting it when the future has not completed yet,
         * and waits at most 2000 ms for it.
         */
        private fun dichVuGo(ctx: Context): GoBackend.VpnService {
            var fut = dichVuGoTuongLai() ?: throw IllegalStateException("GoBackend.vpnService null")
            // When the service is not up yet, it is started, and the field is read again in case
            // starting it replaced the future.
            if (!tuongLaiXong(fut)) {
                ctx.startService(Intent(ctx, GoBackend.VpnService::class.java))
                fut = dichVuGoTuongLai() ?: throw IllegalStateException("GoBackend.vpnService null")
            }
            return layTuongLai(fut, 2000) as GoBackend.VpnService
        }

        /**
         * Returns the service only when it is already running, never starting it. The get uses a 0
         * ms wait because the future is known to be done, and any failure gives null.
         */
        fun dichVuGoDangChay(): GoBackend.VpnService? {
            return try {
                val fut = dichVuGoTuongLai() ?: return null
                if (!tuongLaiXong(fut)) null else layTuongLai(fut, 0) as? GoBackend.VpnService
            } catch (_: Throwable) { null }
        }

        // Establishes a dead-end tunnel that captures all traffic without forwarding it.
        fun dungHamChan(ctx: Context, cfgCu: Config?): ParcelFileDescriptor {
            val dich = ctx.applicationContext
            // The blocking interface is built on GoBackend's own VpnService builder, so it uses
            // the same consent and service as the real tunnel.
            val b = dichVuGo(dich).builder.setSession("ralnoria")
            var loaiTru = 0
            var chiCho = 0
            // Copies the old config's app exclusions and inclusions, so apps that bypassed or were
            // limited to the real tunnel are treated the same by the block.
            cfgCu?.let { c ->
                for (pkg in c.getInterface().getExcludedApplications()) {
                    b.addDisallowedApplication(pkg); loaiTru++
                }
                for (pkg in c.getInterface().getIncludedApplications()) {
                    b.addAllowedApplication(pkg); chiCho++
                }
            }
            // A single /32 address plus default IPv4 and IPv6 routes send all traffic into the
            // interface. Nothing reads the descriptor, so captured packets go nowhere.
            b.addAddress("10.255.255.2", 32)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setMtu(1280)
            // setMetered exists only from Android Q; marking the block unmetered keeps it from
            // making the device look metered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
            Log.i("NVPN", "VRCHAN ham chan disallowed=$loaiTru allowed=$chiCho")
            // establish returns null when the app may not run a VPN, for example when consent was
            // taken away, and this becomes an exception for chanTam.
            return b.establish() ?: throw IllegalStateException("establish() null (mat quyen VPN?)")
        }

        /**
         * Watches for non-VPN internet networks and calls reassert on each one that becomes
         * available. It returns early while a watcher is already registered.
         */
        fun registerNetWatch(ctx: Context) {
            try {
                if (sNetCallback != null) return
                val app = ctx.applicationContext
                val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        reassert(app)
                    }
                }
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    cb
                )
                // Stored only after registration succeeds, so a failed attempt can be retried.
                sNetCallback = cb
            } catch (e: Throwable) {
                Log.e("NVPN", "registerNetWatch: ${e.message}")
            }
        }

        /**
         * Clears the field before unregistering, so a failing unregister cannot leave a stale
         * callback that blocks the next registerNetWatch.
         */
        fun unregisterNetWatch(ctx: Context) {
            val cb = sNetCallback ?: return
            sNetCallback = null
            try {
                val app = ctx.applicationContext
                val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(cb)
            } catch (e: Throwable) {
                Log.e("NVPN", "unregisterNetWatch: ${e.message}")
            }
        }
    }

    /**
     * Main-thread scope. The SupervisorJob stops one failing coroutine from cancelling the others,
     * and Main.immediate runs work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Completed once by onAttachedToEngine; doConnect, disconnect, getStats and chanTam suspend on
     * it until the backend exists.
     */
    private val futureBackend = CompletableDeferred<Backend>()
    /**
     * Backend cached by createBackend; handleNotif copies it into sBackend.
     */
    internal var backend: Backend? = null
    /**
     * Application context from the engine binding; set in onAttachedToEngine before any method
     * call can arrive.
     */
    lateinit var context: Context
    /**
     * Sink of the current stage listener; null between onCancel and the next onListen, and stages
     * sent then are dropped.
     */
    var vpnStageSink: EventChannel.EventSink? = null

    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel

    /**
     * Created once by tunnel(name, callback) and published to sTunnel on "connected".
     */
    var tunnel: WireGuardTunnel? = null
    private var config: Config? = null
    lateinit var tunnelName: String
    /**
     * Config string kept while a start waits for consent; read and cleared together with
     * pendingResult and quyenGen under quyenLock.
     */
    var pendingConfig: String? = null
    /**
     * Last known consent result. connect reads it to decide whether the dialog is needed.
     */
    private var havePermission = false
    /**
     * Flutter result waiting for the consent dialog, answered by onActivityResult, by disconnect
     * or by a newer start.
     */
    private var pendingResult: Result? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var activity: Activity? = null
    /**
     * Guards pendingConfig, pendingResult, quyenGen and sNoiChoQuyen as one unit across the main
     * thread and the queue worker.
     */
    internal val quyenLock = Any()

    /**
     * Entry point for companion code; it goes through updateStage, so notification and service
     * handling run as well.
     */
    internal fun emitStageExternal(stage: String) { updateStage(stage) }

    /**
     * Decides for each connected-notification update whether to skip it, rebuild it or only change
     * its text.
     */
    private val boDem = BoDemThongBao()

    /**
     * Cached connected builder, dropped by xoaBoDem whenever the notification state resets.
     */
    private var builderNoi: NotificationCompat.Builder? = null

    /**
     * Unlimited queue of tunnel jobs. trySend does not fail for lack of space, so enqueuing never
     * blocks the caller.
     */
    internal val chanHang = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    // Single worker that runs queued tunnel jobs one after another.
    private val chanTho: Job by lazy {
        // Runs on IO until the queue is closed. A failing job is logged, and the loop goes on to
        // the next.
        scope.launch(Dispatchers.IO) {
            for (viec in chanHang) {
                try { viec() } catch (e: Throwable) {
                    Log.e(TAG, "chan loi: ${e.message}")
                }
            }
        }
    }

    /**
     * Starts the worker on first use (start is a no-op afterwards) and queues the job behind any
     * earlier one, so connect, disconnect, block, unblock and post-consent connects never overlap.
     */
    private fun chanNoiTiep(viec: suspend () -> Unit) {
        chanTho.start()
        chanHang.trySend(viec)
    }

    /**
     * Returns true only when the consent dialog was launched; cho is then answered by
     * onActivityResult. With consent already held it sets havePermission and returns false, and
     * without an activity it returns false without asking.
     */
    fun checkPermission(cho: Result? = null): Boolean {
        // Without an activity the consent is checked on the plug-in's context.
        val prepareCheck = try { VpnService.prepare(activity ?: context) } catch (e: Throwable) { null }
        // A null prepare intent means consent is already held, and a thrown prepare is treated the
        // same way.
        if (prepareCheck == null) { havePermission = true; return false }
        havePermission = false
        return try {
            activity?.let { a ->
                if (cho != null) synchronized(quyenLock) { pendingResult = cho }
                // Request code 10014 is the one onActivityResult matches.
                a.startActivityForResult(prepareCheck, 10014)
                true
            } ?: false
        } catch (e: Throwable) {
            // When the dialog cannot be launched, the result is only withdrawn if it is still the
            // pending one, the device is marked as lacking VPN support and Dart sees denied then
            // disconnected.
            if (cho != null) synchronized(quyenLock) { if (pendingResult === cho) pendingResult = null }
            markVpnUnsupported()
            updateStage("denied")
            updateStage("disconnected")
            false
        }
    }

    /**
     * Consent generation; disconnect increments it so a connect waiting on the dialog is dropped
     * when consent finally arrives.
     */
    var quyenGen = 0

    /**
     * Takes and clears the pending result atomically, so it is answered at most once.
     */
    private fun layKetQuaCho(): Result? = synchronized(quyenLock) {
        val r = pendingResult
        pendingResult = null
        r
    }

    private var statsJob: Job? = null
    /**
     * Start time in milliseconds of the current connection, the base of the elapsed time in the
     * notification.
     */
    var connectedSince = 0L
    var lastRx = 0L
    var lastTx = 0L
    var lastAt = 0L
    private var ttlJob: Job? = null
    /**
     * Whether "start" has already set state from the active network; reset on each listen and
     * cancel.
     */
    var isVpnChecked = false
    /**
     * Becomes true after the default-network callback first fires, and only then is macDinhMang
     * trusted over activeNetwork.
     */
    @Volatile private var daNgheMacDinh = false

    /**
     * Current default network reported by the callback; cleared when that network is lost.
     */
    @Volatile private var macDinhMang: Network? = null
    @Volatile private var macDinhCb: ConnectivityManager.NetworkCallback? = null

    @Volatile internal var macDinhNguonLog: String? = null
    /**
     * Unregisters the default-network callback; clearing macDinhCb first makes repeat calls
     * no-ops.
     */
    private fun boNgheMacDinh() {
        val cb = macDinhCb ?: return
        macDinhCb = null
        try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(cb)
        } catch (_: Throwable) { }
    }

    /**
     * Tracks the system default network for vpnMacDinh. It registers once, and only on Android P
     * and above.
     */
    private fun ngheMacDinh() {
        if (macDinhCb != null) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    macDinhMang = network
                    daNgheMacDinh = true
                }
                override fun onLost(network: Network) {
                    // A loss of some other network leaves the recorded default in place, but still
                    // marks the callback as heard.
                    if (macDinhMang == network) macDinhMang = null
                    daNgheMacDinh = true
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            macDinhCb = cb
        } catch (e: Throwable) {
            Log.e(TAG, "ngheMacDinh: ${e.message}")
        }
    }

    /**
     * Formats seconds as h:mm:ss, or mm:ss under an hour: 3725 gives h=1, m=2, s=5, so "1:02:05",
     * while 65 gives "01:05".
     */
    internal fun fmtTime(sec: Long): String {
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /**
     * Bytes per second with 1024-based steps: 512 gives "512 B/s", 2048 gives "2.0 KB/s" and
     * 3145728 gives "3.00 MB/s".
     */
    internal fun fmtSpeed(bps: Double): String = when {
        bps < 1024 -> "${bps.toInt()} B/s"
        bps < 1024 * 1024 -> String.format(Locale.US, "%.1f KB/s", bps / 1024)
        else -> String.format(Locale.US, "%.2f MB/s", bps / (1024 * 1024))
    }

    /**
     * Reuses the instance backend, otherwise the shared one, so the plugin and the companion
     * always drive the same GoBackend.
     */
    private fun createBackend(): Backend = backend ?: backendChung(context).also { backend = it }

    /**
     * Replies are posted to the main thread, because Flutter results must be answered there and
     * callers run on IO.
     */
    fun flutterSuccess(result: Result, o: Any?) {
        scope.launch(Dispatchers.Main) {
            result.success(o)
        }
    }

    fun flutterError(result: Result, s: String) {
        scope.launch(Dispatchers.Main) {
            result.error(s, null, null)
        }
    }

    private fun flutterNotImplemented(result: Result) {
        scope.launch(Dispatchers.Main) { result.notImplemented() }
    }

    /**
     * Wires both channels, publishes this instance as sPlugin, starts the default-network watcher
     * and creates the backend on IO, completing futureBackend.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "billion.group.wireguard_flutter/wgcontrol")
        events = EventChannel(flutterPluginBinding.binaryMessenger, "billion.group.wireguard_flutter/wgstage")
        context = flutterPluginBinding.applicationContext
        sPlugin = this
        // Started here so the callback has usually fired before the first vpnMacDinh query.
        ngheMacDinh()

        // A backend creation failure is only logged, and futureBackend then stays incomplete.
        scope.launch(Dispatchers.IO) {
            try {
                val b = createBackend()
                backend = b
                futureBackend.complete(b)
            } catch (e: Throwable) { Log.e(TAG, Log.getStackTraceString(e)) }
        }
        channel.setMethodCallHandler(this)
        events.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                // A new listener triggers a fresh VPN check on the next "start".
                isVpnChecked = false
                vpnStageSink = eventSink
            }
            override fun onCancel(o: Any?) {
                isVpnChecked = false
                vpnStageSink = null
            }
        })
    }

    /**
     * Removes the result listener from the old binding so no consent result reaches a released
     * activity.
     */
    private fun boActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    private fun ganActivity(b: ActivityPluginBinding) {
        // The listener is taken off any previous binding first, so it is never registered twice.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = b
        b.addActivityResultListener(this)
        activity = b.activity
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        ganActivity(activityPluginBinding)
    }

    /**
     * Handles the VPN consent dialog result. It snapshots and clears the pending config, result
     * and generation under quyenLock, then connects, reports denial or just answers the waiting
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 10014) return false
        val granted = resultCode == Activity.RESULT_OK
        // Remembered so the next connect skips the dialog when consent was granted.
        havePermission = granted

        val (cfg, result, ownerGen) = synchronized(quyenLock) {
            val t = Triple(pendingConfig, pendingResult, quyenGen)
            pendingConfig = null
            pendingResult = null
            t
        }
        Log.i(TAG, "VRQUYEN ket qua hop dong y granted=$granted cfg=${cfg != null}")
        // Granted with a waiting config: after a 400 ms pause the connect is queued behind any
        // pending tunnel job.
        if (granted && cfg != null) {
            sLenhApp++
            scope.launch(Dispatchers.IO) {
                delay(400L)
                chanNoiTiep {
                    try {
                        // A later stop invalidates the pending connect.
                        if (synchronized(quyenLock) { ownerGen == quyenGen }) doConnect(cfg, result)
                        else if (result != null) flutterSuccess(result, "")
                    } finally {
                        // sNoiChoQuyen is cleared only when no newer start has placed another
                        // config in the meantime.
                        synchronized(quyenLock) { if (pendingConfig == null) sNoiChoQuyen = false }
                    }
                }
            }
        } else if (!granted) {

            // Denied: the waiting flag is cleared and Dart sees denied then disconnected; the
            // caller gets an empty success, not an error.
            synchronized(quyenLock) {
                if (pendingConfig == null) sNoiChoQuyen = false
            }
            updateStage("denied")
            updateStage("disconnected")
            if (result != null) flutterSuccess(result, "")
        } else {
            // Granted with no config, as after a plain checkPermission: only the waiting result is
            // answered.
            synchronized(quyenLock) { if (pendingConfig == null) sNoiChoQuyen = false }
            if (result != null) flutterSuccess(result, "")
        }
        return true
    }

    /**
     * Side effects of a stage change. "connected" publishes the instance state to the companion
     * and starts stats, the foreground service and the network watcher; "disconnected" undoes them
     * and shows the disconnected notification.
     */
    fun handleNotif(stage: String) {
        try {
            when (stage) {
                "connected" -> {
                    // Copied so companion paths such as reassert and staticSetDown can reach the
                    // same backend, tunnel and config without this instance.
                    backend?.let { b -> sBackend = b }
                    sTunnel = tunnel
                    sConfig = config
                    sFlag = notifFlag
                    sLocation = notifLocation
                    startStatsLoop()
                    startFgs(context)
                    registerNetWatch(context)
                }
                "disconnected" -> {
                    statsJob?.cancel()
                    statsJob = null
                    xoaBoDem()
                    unregisterNetWatch(context)
                    stopFgs(context)
                    showDisconnectedNotif()
                }
                else -> { }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "handleNotif: ${e.message}")
        }
    }

    /**
     * Restarts the notification ticker: the old job is cancelled and the cache and counters are
     * reset, so the first sample after connecting reports 0 speed.
     */
    private fun startStatsLoop() {
        statsJob?.cancel()
        xoaBoDem()
        connectedSince = System.currentTimeMillis()
        lastRx = 0L; lastTx = 0L; lastAt = 0L
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        statsJob = scope.launch(Dispatchers.IO) { startStatsLoop(pm) }
    }

    private fun startStatsLoopMotGiay(pm: PowerManager?) {
        statsJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val b = backend
                    val t = tunnel ?: sHamNative
                    // Skip updates while the screen is off.
                    if (b != null && t != null && pm?.isInteractive != false) {
                        val st = b.getStatistics(t)
                        val now = System.currentTimeMillis()
                        val rx = st.totalRx()
                        val tx = st.totalTx()
                        val giay = (now - lastAt) / 1000.0
                        val xuong = if (lastAt > 0L && giay > 0) (rx - lastRx) / giay else 0.0
                        val len = if (lastAt > 0L && giay > 0) (tx - lastTx) / giay else 0.0
                        lastRx = rx; lastTx = tx; lastAt = now
                        // Posted on the main thread, where a disconnect cancels this loop first.
                        withContext(Dispatchers.Main) { showConnectedNotif("↓ ${fmtSpeed(xuong)}  ↑ ${fmtSpeed(len)}  ${fmtTime((now - connectedSince) / 1000)}") }
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "statsLoop: ${e.message}")
                }
                delay(1000L)
            }
        }
    }

    /**
     * Resets the notification decision state and the cached builder together, so the next
     * connected update is built from scratch.
     */
    private fun xoaBoDem() {
        boDem.xoa()
        builderNoi = null
    }

    /**
     * The cache is reset first, so a later connected update is not taken for an unchanged one.
     */
    private fun showDisconnectedNotif() {
        try {
            xoaBoDem()
            val mgr = NotificationManagerCompat.from(context)
            mgr.notify(NOTIF_ID, buildDisconnectedNotif(context))
        } catch (e: Throwable) {
            Log.e(TAG, "showDisconnectedNotif: ${e.message}")
        }
    }

    private var notifFlag: String = "\uD83D\uDEE1"
    private var notifLocation: String = "RalnoRia"
    /**
     * Log tag shared by all instance logs.
     */
    internal val TAG = "NVPN"

    /**
     * Posts the connected notification using the companion title. The verdict of boDem.xet picks
     * between skipping, a full rebuild, or reusing the cached builder with only new text.
     */
    fun showConnectedNotif(body: String) {
        try {
            sLastBody = body
            val tieuDe = "$sFlag RalnoRia — $sLocation"
            val ctx = context
            val mgr = NotificationManagerCompat.from(ctx)
            when (boDem.xet(tieuDe, body)) {
                BoDemThongBao.KetQua.BO_QUA -> return
                BoDemThongBao.KetQua.DUNG_LAI -> {
                    builderNoi = taoBuilderNoi(ctx, tieuDe, body)
                    mgr.notify(NOTIF_ID, builderNoi!!.build())
                }
                BoDemThongBao.KetQua.CAP_NHAT_CHU -> {
                    // When the builder cache is empty, a new builder is created and cached before
                    // the text is set.
                    val b = builderNoi ?: taoBuilderNoi(ctx, tieuDe, body).also { builderNoi = it }
                    b.setContentText(body)
                    mgr.notify(NOTIF_ID, b.build())
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "showConnectedNotif: ${e.message}")
        }
    }

    /**
     * Returns the single WireGuardTunnel, creating it on first call. Later calls ignore name and
     * callback, so the first caller's callback stays in effect.
     */
    private fun tunnel(name: String, callback: ((Tunnel.State) -> Unit)? = null): WireGuardTunnel {
        if (tunnel == null) {
            tunnel = WireGuardTunnel(name, callback)
        }
        return tunnel!!
    }

    /**
     * Parses the wg-quick text, brings the tunnel UP and only then lifts the block. It returns
     * success, and silentFail suppresses the disconnected stage when the connect fails.
     */
    internal suspend fun doConnect(wgQuickConfig: String, result: Result?, silentFail: Boolean = false): Boolean {
        return try {
            updateStage("prepare")
            // A parse failure is caught below and reported like any other connect error.
            config = Config.parse(wgQuickConfig.toByteArray().inputStream())
            updateStage("connecting")
            // Suspends until onAttachedToEngine has created the backend.
            val b = futureBackend.await()
            val t = tunnel(tunnelName) { st ->
                Log.i(TAG, "onStateChange - $st")
                onRealState(st)
            }
            synchronized(sLock) {
                // Cleared so hamNativeDoiTrangThai does not treat this app-started transition as
                // one it owns.
                sHamNative = null
                b.setState(t, Tunnel.State.UP, config)

                // The block is closed only after setState returns, so if bringing the tunnel UP
                // throws, the block stays in place.
                goChanLocked("start")
            }
            Log.i(TAG, "Connect - success!")

            if (result != null) flutterSuccess(result, "")
            true
        } catch (e: BackendException) {
            Log.e(TAG, "Connect - BackendException - ERROR - ${e.reason}", e)
            if (!silentFail) updateStage("disconnected")
            if (result != null) flutterError(result, e.reason.toString())
            false
        } catch (e: Throwable) {
            Log.e(TAG, "Connect - Can't connect to tunnel: $e", e)
            if (!silentFail) updateStage("disconnected")
            if (result != null) flutterError(result, e.message.toString())
            false
        }
    }

    /**
     * Stores a vpn_unsupported flag in the "ralnoria" preferences; without an activity nothing is
     * written.
     */
    private fun markVpnUnsupported() {
        try {
            val prefs = activity?.getSharedPreferences("ralnoria", Context.MODE_PRIVATE)
            prefs?.edit()?.putBoolean("vpn_unsupported", true)?.apply()
        } catch (_: Throwable) { }
    }

    /**
     * Asks for POST_NOTIFICATIONS when XinQuyenThongBao.giuLuot allows it, passing the SDK level
     * and whether the permission is already held.
     */
    private fun requestNotifPermission() {
        try {
            val act = activity ?: return
            val sdk = Build.VERSION.SDK_INT
            // Below Android 13 there is no runtime notification permission, so it counts as held.
            val ok = sdk < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (XinQuyenThongBao.giuLuot(sdk, ok)) {
                ActivityCompat.requestPermissions(
                    act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10015
                )
            }
        } catch (_: Throwable) { }
    }

    /**
     * True when the active network carries the VPN transport, from any VPN app, not only this one.
     */
    private fun isVpnActive(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.getNetworkCapabilities(cm.activeNetwork)
            active?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } catch (e: Exception) {
            Log.e(TAG, "isVpnActive - ERROR - ${e.message}")
            false
        }
    }

    /**
     * Sends a stage to Dart without touching state or notifications, for companion paths that have
     * already handled those.
     */
    internal fun phatStageNative(stage: String) {
        scope.launch(Dispatchers.Main) {
            vpnStageSink?.success(stage)
        }
    }

    /**
     * Every stage goes through here on the main thread: state is updated, the stage is sent to
     * Dart and handleNotif applies its side effects, in that order.
     */
    fun updateStage(stage: String) {
        scope.launch(Dispatchers.Main) {
            state = stage
            vpnStageSink?.success(stage)
            handleNotif(stage)
        }
    }

    /**
     * Callback for the plugin's own tunnel. A DOWN also checks consent, and changes are swallowed
     * while chanTam is taking the tunnel down.
     */
    private fun onRealState(nativeState: Tunnel.State) {
        if (nativeState == Tunnel.State.DOWN) kiemThuHoi(context)

        if (sNuotStageThat) {
            Log.i(TAG, "VRCHAN nuot stage that $nativeState")
            return
        }
        updateStageFromState(nativeState)
    }

    /**
     * Maps UP to "connected" and DOWN to "disconnected"; other states are ignored.
     */
    private fun updateStageFromState(nativeState: Tunnel.State) {
        scope.launch(Dispatchers.Main) {
            when (nativeState) {
                Tunnel.State.UP -> updateStage("connected")
                Tunnel.State.DOWN -> updateStage("disconnected")
                else -> Unit
            }
        }
    }

    /**
     * Queues a start. Without consent it records the config and either joins a dialog already open
     * or opens one, and otherwise connects right away.
     */
    private fun connect(wgQuickConfig: String, result: Result) {
        chanNoiTiep {
            // havePermission is false until a prepare check or dialog result has confirmed
            // consent.
            if (!havePermission) {
                updateStage("prepare")
                val prev = synchronized(quyenLock) {
                    pendingConfig = wgQuickConfig
                    sNoiChoQuyen = true
                    val p = pendingResult
                    // When a dialog is already waiting, the new start takes over its result and
                    // config, and the older caller is answered with an empty string.
                    if (p != null) pendingResult = result
                    p
                }
                if (prev != null) { flutterSuccess(prev, ""); return@chanNoiTiep }
                // checkPermission launches an activity, so it runs on the main thread.
                val xuLy = withContext(Dispatchers.Main) { checkPermission(result) }
                if (xuLy) return@chanNoiTiep
                // The dialog could not be shown and consent is still missing, so the start ends
                // with an empty success.
                if (!havePermission) {
                    synchronized(quyenLock) { pendingConfig = null; sNoiChoQuyen = false }
                    flutterSuccess(result, ""); return@chanNoiTiep
                }
                // prepare returned null, so consent is held and the connect continues here instead
                // of waiting for a dialog.
                synchronized(quyenLock) { pendingConfig = null }
            }
            try {
                doConnect(wgQuickConfig, result)
            } finally {
                synchronized(quyenLock) { if (pendingConfig == null) sNoiChoQuyen = false }
            }
        }
    }

    private fun setupTunnel(localizedDescription: String, result: Result) {
        scope.launch(Dispatchers.IO) {
            tunnelName = localizedDescription
            flutterSuccess(result, "")
        }
    }

    /**
     * Queues a stop. It cancels any start waiting on consent, lifts the block and takes the tunnel
     * DOWN, then always reports "disconnected" to Dart, even on failure.
     */
    private fun disconnect(result: Result) {
        chanNoiTiep {

            // Incrementing quyenGen makes onActivityResult drop the connect it would otherwise
            // run.
            synchronized(quyenLock) {
                pendingConfig = null
                quyenGen++
                sNoiChoQuyen = false
            }
            // A start still waiting on the dialog is answered now, so its caller is not left
            // hanging.
            val chuaTra = layKetQuaCho()
            if (chuaTra != null) flutterSuccess(chuaTra, "")
            try {
                updateStage("disconnecting")
                val b = futureBackend.await()
                // Prefers the tunnel published to the companion and falls back to creating the
                // instance tunnel.
                val t = sTunnel ?: tunnel(tunnelName) { st -> onRealState(st) }
                val c = sConfig ?: config
                synchronized(sLock) {
                    sHamNative = null
                    // The block is lifted before the tunnel goes DOWN, under the same lock.
                    goChanLocked("stop")
                    b.setState(t, Tunnel.State.DOWN, c)
                }
                updateStage("disconnected")
                Log.i(TAG, "Disconnect - success!")
                flutterSuccess(result, "")
            } catch (e: BackendException) {
                Log.e(TAG, "Disconnect - BackendException - " + e.reason, e)
                updateStage("disconnected")
                flutterError(result, e.reason.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Disconnect - ${e.message}")
                updateStage("disconnected")
                flutterError(result, e.message.toString())
            }
        }
    }

    /**
     * Returns rx and tx byte totals plus hs, the newest handshake time in epoch milliseconds
     * across all peers; zeros when no tunnel exists or none is running.
     */
    private fun getStats(result: Result) {
        scope.launch(Dispatchers.IO) {
            try {
                val b = futureBackend.await()
                val t = tunnel ?: sHamNative
                if (t == null || b.getRunningTunnelNames().isEmpty()) {
                    flutterSuccess(result, mapOf(
                        "rx" to 0L, "tx" to 0L, "hs" to 0L
                    ))
                } else {
                    val statistics = b.getStatistics(t)
                    // Peers that have never completed a handshake keep the maximum at 0.
                    var maxHandshakeMs = 0L
                    for (peerKey in statistics.peers()) {
                        val a = statistics.peer(peerKey)
                        if (a != null && a.latestHandshakeEpochMillis() > maxHandshakeMs)
                            maxHandshakeMs = a.latestHandshakeEpochMillis()
                    }
                    flutterSuccess(result, mapOf(
                        "rx" to statistics.totalRx(),
                        "tx" to statistics.totalTx(),
                        "hs" to maxHandshakeMs
                    ))
                }
            } catch (e: Throwable) {
                Log.e(TAG, "getStats - ERROR - ${e.message}")

                flutterSuccess(result, mapOf(
                    "rx" to 0L, "tx" to 0L
                ))
            }
        }
    }

    private fun httpQuaMangNen(call: MethodCall, result: Result) {
        scope.launch(Dispatchers.IO) {
            try {
                val url = call.argument<String>("url") ?: throw IllegalArgumentException("url null")
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val mang = chonMangNen(cm) ?: throw IllegalStateException("khong co mang nen")
                val conn = mang.openConnection(URL(url)) as HttpURLConnection
                try {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    flutterSuccess(result, mapOf("status" to conn.responseCode, "body" to body))
                } finally {
                    conn.disconnect()
                }
            } catch (e: Throwable) {
                flutterError(result, e.message.toString())
            }
        }
    }

    private fun phienCuoi(result: Result, viec: () -> Boolean) {
        try {
            phienHang.execute {
                val ok = try { viec() } catch (e: Throwable) {
                    Log.e(TAG, "VRAO phien cuoi loi: ${e.message}"); false
                }
                flutterSuccess(result, ok)
            }
        } catch (_: Throwable) { flutterSuccess(result, false) }
    }

    /**
     * Reports the private DNS state of the first VPN network found, as "pdns", and whether the
     * process is pinned, as "ghim". Any failure reports "na".
     */
    private fun privateDnsState(result: Result) {
        val ct = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val sdk = Build.VERSION.SDK_INT
            val vpnNet = cm.allNetworks.firstOrNull {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            val lp = if (vpnNet != null) cm.getLinkProperties(vpnNet) else null
            // Private DNS link properties exist only from Android P, and without a VPN network
            // there are no link properties to read.
            if (sdk >= Build.VERSION_CODES.P && lp != null)
                PrivateDns.tu(sdk, true, lp.isPrivateDnsActive, lp.getPrivateDnsServerName())
            else PrivateDns.tu(sdk, false, false, null)
        } catch (e: Throwable) {
            Log.w(TAG, "privateDnsState loi: ${e.javaClass.simpleName} ${e.message}"); "na"
        }
        // True while ghimMang's pin is recorded, that is while a block has pinned the process.
        val ghim = sChanCm != null
        safeSuccess("privateDnsState", result, mapOf("pdns" to ct, "ghim" to ghim))
    }

    /**
     * Replies on the calling thread; an exception thrown by result.success is logged with the
     * method name instead of being thrown to the caller.
     */
    private fun safeSuccess(method: String, result: Result, value: Any?) {
        val fail = runCatching { result.success(value) }.exceptionOrNull() ?: return
        Log.w(TAG, "$method tra loi loi: ${fail.message}")
    }

    /**
     * Classifies the underlying network picked by chonMangNen from its transports; errors report
     * "other".
     */
    private fun loaiMang(result: Result) {
        val loai = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = chonMangNen(cm)?.let { cm.getNetworkCapabilities(it) }
            LoaiMang.tu(
                caps != null,
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
            )
        } catch (e: Throwable) {

            Log.w(TAG, "loaiMang loi: ${e.javaClass.simpleName} ${e.message}"); "other"
        }
        safeSuccess("loaiMang", result, loai)
    }

    /**
     * Reads always-on and lockdown flags through LockdownProbe. The service is passed only on
     * Android Q and above, and only when GoBackend's service already runs, since dichVuGoDangChay
     * never starts it.
     */
    private fun lockdownState(result: Result) {
        val service = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) dichVuGoDangChay() else null
        val state: Map<String, Boolean>? = try {
            LockdownProbe.read(Build.VERSION.SDK_INT, service?.let { boc(it) })
        } catch (e: Throwable) {

            Log.w(TAG, "lockdownState loi: ${e.javaClass.simpleName} ${e.message}"); null
        }
        safeSuccess("lockdownState", result, state)
    }

    /**
     * Adapts the platform VpnService to LockdownProbe.DichVu; isAlwaysOn and isLockdownEnabled are
     * VpnService methods from Android Q.
     */
    private fun boc(sv: VpnService): LockdownProbe.DichVu = object : LockdownProbe.DichVu {
        override fun isAlwaysOn(): Boolean = sv.isAlwaysOn
        override fun isLockdownEnabled(): Boolean = sv.isLockdownEnabled
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        ganActivity(activityPluginBinding)
    }

    override fun onDetachedFromActivityForConfigChanges() { boActivity() }
    override fun onDetachedFromActivity() { boActivity() }

    /**
     * Detaches this instance. Companion state, the tunnel and the block stay, so the VPN keeps
     * running without the engine.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        boNgheMacDinh()
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        isVpnChecked = false
        // Cleared only when still this instance, so a newer engine's plugin is not unpublished.
        if (sPlugin === this) sPlugin = null
    }

    /**
     * Queued unblock. The block is lifted only when HamChan.goKhiUnblock accepts the caller's
     * generation against the current one, and the caller always gets true.
     */
    private fun boChanTam(theHe: Int?, result: Result) {
        chanNoiTiep {
            try {
                synchronized(sLock) {
                    if (HamChan.goKhiUnblock(theHe, chanTheHe)) goChanLocked("unblock")
                    else Log.i(TAG, "VRCHAN unblock bo qua: the he $theHe != $chanTheHe")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "VRCHAN unblock loi: ${e.message}")
            }
            flutterSuccess(result, true)
        }
    }

    /**
     * Queued block. It raises the blocking tunnel, pins the process to the underlying network,
     * takes any running real tunnel down and returns the new generation for a later unblock.
     */
    private fun chanTam(ttlMs: Long, result: Result) {
        chanNoiTiep {
            try {
                // Without VPN consent establish would fail, so the caller gets "no_permission"
                // without anything being changed.
                if (VpnService.prepare(context) != null) {
                    Log.w(TAG, "VRCHAN block: chua co quyen VPN")
                    flutterError(result, "no_permission")
                    return@chanNoiTiep
                }
            } catch (e: Throwable) {
                Log.e(TAG, "VRCHAN block: prepare loi ${e.message}")
                flutterError(result, "no_permission")
                return@chanNoiTiep
            }
            var ha = false
            var theHeMoi = 0
            try {
                val backend = futureBackend.await()
                synchronized(sLock) {
                    sHamNative = null
                    // Checks the instance tunnel first and then the companion one, taking the
                    // first that reports UP.
                    val dangUp = listOf(tunnel, sTunnel).firstOrNull { t ->
                        t != null
                            && try { backend.getState(t) ==
                                Tunnel.State.UP } catch (_: Throwable) { false }
                    }
                    // App lists come from the running config of the up tunnel. With no tunnel up,
                    // the previous block's config is reused, and with neither, the block applies
                    // no app lists.
                    val cfgUse = if (dangUp != null)
                        cauHinhDangChay(backend, if (dangUp === tunnel) config else sConfig)
                    else sChanFd?.let { sChanCfg }
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // The underlying network is chosen before the new block is established.
                    val mangNen = chonMangNen(cm)

                    // The new interface is established before the old descriptor is closed, so one
                    // block replaces the other with no gap in between.
                    val fdMoi = dungHamChan(context, cfgUse)
                    sChanFd?.let { try { it.close() } catch (_: Throwable) {} }
                    sChanFd = fdMoi
                    sChanCfg = cfgUse
                    // Pinning the process lets the app itself reach the network past the block.
                    ghimMang(cm, mangNen)
                    ha = dangUp != null
                    if (dangUp != null) {
                        updateStage("disconnecting")
                        // Bracketing the DOWN call makes onRealState ignore state changes
                        // delivered during it; this method sends disconnecting and disconnected
                        // itself.
                        sNuotStageThat = true
                        try {
                            backend.setState(dangUp, Tunnel.State.DOWN, null)
                        } catch (e: Throwable) {
                            Log.e(TAG, "VRCHAN ha ham that loi: ${e.message}")
                        } finally {
                            sNuotStageThat = false
                        }
                    }
                    // The new generation is what the caller receives, and what the TTL job and a
                    // later unblock compare against.
                    chanTheHe++
                    theHeMoi = chanTheHe
                    henTtl(theHeMoi, ttlMs)
                }
                if (ha) updateStage("disconnected")
                Log.i(TAG, "VRCHAN block ok ttl=${ttlMs} that=$ha the he $theHeMoi")
                flutterSuccess(result, theHeMoi)
            } catch (e: Throwable) {
                if (ha) updateStage("disconnected")
                val ly = (e as? BackendException)?.reason?.toString() ?: e.message.toString()
                Log.e(TAG, "VRCHAN block loi: $ly", e)
                // Answered directly on the main thread with the backend reason when one exists,
                // otherwise the exception message.
                scope.launch(Dispatchers.Main) {
                    result.error(ly, null, null)
                }
            }
        }
    }

    private fun henTtl(theHe: Int, ttlMs: Long) {
        ttlJob?.cancel()
        ttlJob = scope.launch(Dispatchers.IO) { henTtl(ttlMs, theHe) }
    }

    private fun henTtlMotKhoa(theHe: Int, ttlMs: Long) {
        ttlJob = scope.launch(Dispatchers.IO) {
            delay(ttlMs)
            // Lift the block only if no newer block replaced it.
            synchronized(sLock) {
                if (chanTheHe == theHe) goChanLocked("ttl")
            }
        }
    }

    /**
     * Dispatches Flutter method calls. Tunnel changes go through the job queue, network and
     * keystore queries run on IO or phienHang, and small settings calls answer at once.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "start", "stop", "block", "unblock" -> sLenhApp++
            else -> Unit
        }
        when (call.method) {
            "unblock" -> {
                boChanTam(HamChan.theHeTuDart(call.argument("theHe")), result)
            }
            "block" -> {
                chanTam(HamChan.ttlHopLe(call.argument("ttlMs")), result)
            }
            "start" -> {
                connect(
                    call.argument<Any>("wgQuickConfig").toString(),
                    result
                )
                // Once after each listen, state is seeded from whether any VPN is active. The
                // queued connect runs later and can replace this value.
                if (!isVpnChecked) {
                    if (isVpnActive()) {

                        state = "connected"
                        isVpnChecked = true
                        println("VPN is active")
                    } else {

                        state = "disconnected"
                        isVpnChecked = true
                        println("VPN is not active")
                    }
                }

            }
            "stop" -> disconnect(result)
            "stage" -> result.success(state)
            "initialize" -> scope.launch { setupTunnelKiemTen(
                call.argument<Any>("localizedDescription").toString(),
                result
            ) }
            "getStats" -> getStats(result)
            "httpQuaMangNen" -> scope.launch(Dispatchers.IO) { httpQuaMangNenQuaNetHttp(call, result) }
            "loaiMang" -> loaiMang(result)
            "privateDnsState" -> privateDnsState(result)
            "lockdownState" -> lockdownState(result)
            "xoaPhienCuoi" -> phienCuoi(result) {
                LastSessionKeystore
                    .open(context, false).clear()
            }
            "vpnMacDinh" -> {
                // With an address, reports whether any VPN network has a route covering it;
                // without one, whether the default network is a VPN. null means the check failed.
                val diaChi = call.argument<String>("diaChi")
                if (diaChi != null) {
                    // The address may need a DNS lookup, so this branch runs on IO.
                    scope.launch(Dispatchers.IO) {
                        val kq = try {
                            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val dich = InetAddress.getByName(diaChi)
                            cm.allNetworks.any { n ->
                                laVpn(cm, n) && cm.getLinkProperties(n)?.routes?.any { it.matches(dich) } == true
                            }
                        } catch (_: Throwable) { null }
                        flutterSuccess(result, kq)
                    }
                } else {
                    val kq = try {
                        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        // A process pinned to a non-VPN network by ghimMang is answered false at
                        // once, since the app's own traffic then bypasses the VPN.
                        val ghim = cm.boundNetworkForProcess
                        if (ghim != null && !laVpn(cm, ghim)) false
                        else {
                            // The callback's view is used only after it has fired once; before
                            // that, activeNetwork stands in.
                            val net = if (daNgheMacDinh) macDinhMang else cm.activeNetwork
                            laVpn(cm, net).also { nhan ->
                                if (!nhan) Log.i(TAG, "VRMACDINH chua VPN nguon=${if (daNgheMacDinh) "cb" else "active"}")
                            }
                        }
                    } catch (_: Throwable) { null }
                    result.success(kq)
                }
            }
            "luuPhienCuoi" -> {
                val json = call.argument<String>("json")
                phienCuoi(result) {
                    // An empty or missing json is refused with false. After a successful save,
                    // AlwaysOnStarter.huyChamDeNoi is called.
                    if (json.isNullOrEmpty()) false
                    else LastSessionKeystore
                        .open(context, true).save(json).also { ok ->
                            if (ok) AlwaysOnStarter
                                .huyChamDeNoi(context)
                        }
                }
            }
            "updateNotifInfo" -> {
                // Missing arguments keep the previous values.
                notifFlag = call.argument<String>("flag") ?: notifFlag
                notifLocation = call.argument<String>("location") ?: notifLocation
                // Mirrored to the companion, whose title is used by buildConnectedNotif and
                // showConnectedNotif.
                sFlag = notifFlag
                sLocation = notifLocation
                requestNotifPermission()
                result.success(null)
            }

            "checkPermission" -> {
                // Opens the consent dialog when needed, with no result waiting on it, and replies
                // null at once whatever the outcome.
                checkPermission()
                result.success(null)
            }

            "openVpnSettings" -> {
                try {
                    // NEW_TASK is required because the activity is started from the application
                    // context.
                    val i = Intent("android.settings.VPN_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                    result.success(true)
                } catch (e: Throwable) {
                    result.success(false)
                }
            }

            "hideNotif" -> {
                // Resets the notification cache, stops the foreground service and removes the
                // notification; the tunnel itself is left running.
                try {
                    xoaBoDem()

                    stopFgs(context)
                    NotificationManagerCompat.from(context).cancel(NOTIF_ID)
                } catch (_: Throwable) { }
                result.success(null)
            }
            else -> flutterNotImplemented(result)
        }
    }

}
