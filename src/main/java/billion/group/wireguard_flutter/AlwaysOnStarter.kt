/*
 * Restores the last saved WG/RG tunnel when the system starts this service, without the app's UI.
 * onStartCommand goes foreground first, then runs chay on a worker thread. chay reads the last
 * session, checks VPN consent and whether the app already owns a tunnel, installs the tunnel and
 * its labels into the plugin's shared static fields under WireguardFlutterPlugin.sLock, and waits
 * for a handshake through ExpiryWatch.runWithLockdown. Ownership is judged by comparing sHamNative
 * with this run's tunnel object, so once a later step finds a different object it stops touching
 * shared state. Failure paths end in the tap-to-connect notification built in the companion.
 */
package billion.group.wireguard_flutter

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.ByteArrayInputStream
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject

/**
 * Khôi phục hầm WG từ phiên cuối ngay lúc hệ thống khởi động dịch vụ Always-On, KHÔNG cần mở app.
 * Không dựng được hầm -> báo chạm để nối.
 */
class AlwaysOnStarter : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /** Cờ "đang chạy" - chống chạy chồng lệnh. */
    @Volatile
    private var dangChay = false

    /**
     * startForeground is attempted before the busy check, so every start calls it, including one
     * that is then ignored; both exits return START_NOT_STICKY so the system does not recreate the
     * service by itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground TRƯỚC MỌI THỨ (kể cả lệnh bị bỏ qua)
        if (!trinhDien()) {
            // startForeground ném -> báo chạm + dừng dịch vụ
            hienChamDeNoi(this)
            try { stopSelf() } catch (_: Throwable) {}
            return START_NOT_STICKY
        }

        // đang chạy -> lệnh SAU không làm gì hết
        if (!ExpiryWatch.systemStartIsNoOp(false, dangChay)) {
            // The flag is set on the calling thread before the worker starts, so a command
            // arriving before the thread runs already sees it; the worker's finally clears it
            // whatever chay does.
            dangChay = true
            val ctx = applicationContext
            // The restore sleeps while waiting for a handshake, so it runs on its own thread; the
            // finally removes the foreground notice and stops the service after every outcome,
            // early returns included.
            Thread({
                try {
                    chay(ctx)
                } catch (t: Throwable) {
                    Log.e(TAG, "AlwaysOnStarter loi: ${t.javaClass.simpleName} ${t.message}", t)
                    // Any throw from chay ends here, including bad session JSON, a config parse
                    // failure or the rethrow from a failed bring-up.
                    hienChamDeNoi(ctx)
                } finally {
                    dangChay = false
                    try { stopForeground(true) } catch (_: Throwable) {}
                    try { stopSelf() } catch (_: Throwable) {}
                }
            }, "VRAO_wg").start()
        }
        return START_NOT_STICKY
    }

    /**
     * startForeground DUY NHẤT ở đây, trước khi chạm tới hầm.
     */
    private fun trinhDien(): Boolean {
        // Returns false instead of throwing so the caller can post the tap notice and stop; the
        // ongoing notice carries the plugin's disconnect action.
        return try {
            ensureChannel(this)
            val notif = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(smallIcon(this))
                .setContentTitle(getString(R.string.vr_wg_ao_connecting))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, getString(R.string.vr_wg_ao_disconnect),
                    WireguardFlutterPlugin.actionPending(this, WireguardFlutterPlugin.ACTION_DISCONNECT))
                .build()
            // Android 14 and later get the special-use foreground type passed explicitly; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID_STARTER, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIF_ID_STARTER, notif)
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "AlwaysOnStarter startForeground loi: ${t.javaClass.simpleName} ${t.message}")
            false
        }
    }

    /** App đã nắm hầm (hoặc app đã ra lệnh mới / đang chờ quyền) -> không đụng vào. */
    private fun appDaNamHam(b: Backend, mocLenh: Int): Boolean {
        // Hands off when the app's command counter moved since chay read it, when chanLaHienTai
        // reports true, or while sNoiChoQuyen is set; otherwise only a current sTunnel that the
        // backend reports UP counts as owned, and a getState failure counts as not owned.
        if (WireguardFlutterPlugin.sLenhApp != mocLenh || WireguardFlutterPlugin.chanLaHienTai()) return true
        if (WireguardFlutterPlugin.sNoiChoQuyen) return true
        val hienTai = WireguardFlutterPlugin.sTunnel ?: return false
        return try {
            b.getState(hienTai) == Tunnel.State.UP
        } catch (_: Throwable) {
            false
        }
    }

    private fun chay(ctx: Context) {
        // This snapshot of the app's command counter is what appDaNamHam compares against, so an
        // app command issued during this run makes the restore back off.
        val lenh = WireguardFlutterPlugin.sLenhApp

        // 1) phiên cuối
        val prefs = LastSessionKeystore.open(ctx, false)
        val session = prefs.load()
        if (session == null) {
            Log.i(TAG, "khong co phien cuoi")
            hienChamDeNoi(ctx); return
        }
        // Keys read are proto, wgQuick, tunnelName and server (name, cc). Example: proto "WG" is
        // lowercased to "wg" and accepted; a JSON null wgQuick becomes an empty string and is
        // rejected below.
        val o = JSONObject(session)
        val proto = o.optString("proto", "").lowercase()
        val wgQuick = if (o.isNull("wgQuick")) "" else o.optString("wgQuick", "")
        // Chỉ xử lý WG/RG có wgQuick; còn lại -> báo chạm để nối
        if ((proto != "wg" && proto != "rg") || wgQuick.isBlank()) {
            Log.i(TAG, "phien cuoi khong phai WG/RG ($proto)")
            hienChamDeNoi(ctx); return
        }

        // 2) đã có quyền VPN chưa
        if (VpnService.prepare(ctx) != null) {
            Log.w(TAG, "chua co quyen VPN")
            hienChamDeNoi(ctx); return
        }

        // 3) app đã nắm hầm -> bỏ
        val chung = WireguardFlutterPlugin.backendChung(ctx)
        // This unlocked check skips config parsing when the app already holds a tunnel; it is
        // repeated inside the lock because ownership can change in between.
        if (appDaNamHam(chung, lenh)) {
            Log.i(TAG, "app da co ham -> bo qua")
            return
        }

        // 4) cấu hình + tên hầm
        val config = Config.parse(
            ByteArrayInputStream(wgQuick.toByteArray(Charsets.UTF_8)),
        )
        // An empty or invalid saved name falls back to TEN_HAM.
        val tunnelName = (o.optString("tunnelName", "")
            .takeIf { it.isNotEmpty() && !Tunnel.isNameInvalid(it) })
            ?: TEN_HAM

        // 5) hầm + khóa
        lateinit var tunnel: WireGuardTunnel
        // lateinit lets the state callback refer to the tunnel it belongs to, so
        // hamNativeDoiTrangThai receives this exact object.
        tunnel = WireGuardTunnel(tunnelName) { st ->
            WireguardFlutterPlugin.hamNativeDoiTrangThai(ctx, tunnel, st)
        }

        val serverLai = o.optJSONObject("server")
        synchronized(WireguardFlutterPlugin.sLock) {
            // kiểm tra LẠI trong khóa trước khi lắp
            if (appDaNamHam(chung, lenh)) {
                Log.i(TAG, "app da nam ham (trong khoa) -> bo qua")
                return
            }
            // nhãn/cờ cũng lắp trong CÙNG khóa với hầm -> khách thấy hầm là thấy nhãn
            val hamTruoc = WireguardFlutterPlugin.sHamNative
            val nhanTruoc = WireguardFlutterPlugin.sLocation
            val coTruoc = WireguardFlutterPlugin.sFlag
            // Without a server object the labels keep their previous values; with one, the flag is
            // always overwritten, while the location changes only for a non-empty name.
            if (serverLai != null) {
                val name = serverLai.optString("name", "").takeIf { it.isNotEmpty() }
                if (name != null) WireguardFlutterPlugin.sLocation = name
                WireguardFlutterPlugin.sFlag = coTuMaNuoc(serverLai.optString("cc", ""))
            }
            // sHamNative is set before setState so this tunnel is already current while the
            // bring-up runs.
            WireguardFlutterPlugin.sHamNative = tunnel
            // If this throws, the native tunnel and the labels go back to what they were, sTunnel
            // and sConfig stay unchanged and the error reaches the worker's catch, which posts the
            // tap notice.
            try {
                chung.setState(tunnel, Tunnel.State.UP, config)
            } catch (e: Throwable) {
                WireguardFlutterPlugin.sHamNative = hamTruoc
                WireguardFlutterPlugin.sLocation = nhanTruoc
                WireguardFlutterPlugin.sFlag = coTruoc
                throw e
            }
            // sTunnel and sConfig are published only after setState succeeds.
            WireguardFlutterPlugin.sTunnel = tunnel
            WireguardFlutterPlugin.sConfig = config
            WireguardFlutterPlugin.datTrangThai("connecting")
        }
        WireguardFlutterPlugin.registerNetWatch(ctx)
        Log.i(TAG, "ham WG tu dung (proto=$proto), cho bat tay 20 s co mang nen")

        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var lockdownDangBat = false
        // The first lambda reports done when any peer has a latest handshake time above zero, or
        // when sHamNative is no longer this tunnel, which step 6 then handles. The second reports
        // whether chonMangNen finds a network; clock and sleep are passed in, and docLockdown
        // supplies the lockdown state. The 20000 ms matches the 20 s handshake wait in the log
        // above.
        val verdict = ExpiryWatch.runWithLockdown(
            {
                // hầm đã bị thay -> coi như xong, để bước 6 thôi canh
                WireguardFlutterPlugin.sHamNative !== tunnel ||
                    try {
                        val st = chung.getStatistics(tunnel)
                        st.peers().any { (st.peer(it)?.latestHandshakeEpochMillis() ?: 0L) > 0L }
                    } catch (_: Throwable) { false }
            },
            { WireguardFlutterPlugin.chonMangNen(cm) != null },
            { SystemClock.elapsedRealtime() },
            { android.os.SystemClock.sleep(it) },
            { docLockdown() },
            {
                // The tunnel is kept only if this run still owns it; the flag records that a tap
                // notice was posted so a later takeover or handshake cancels it.
                val conSoHuu = synchronized(WireguardFlutterPlugin.sLock) {
                    WireguardFlutterPlugin.sHamNative === tunnel
                }
                if (conSoHuu) {
                    lockdownDangBat = true
                    Log.i(TAG, "ham WG tu dung: het han nhung dang lockdown -> giu ham, bao cham de noi, canh tiep")
                    hienChamDeNoi(ctx)
                }
            },
            20000L,
            600000L,
            1000L,
            5000L,
        )

        // 6) app đã nắm hầm / khách ngắt -> thôi canh
        if (WireguardFlutterPlugin.sHamNative !== tunnel) {
            Log.i(TAG, "app da nam ham / khach Ngat -> thoi canh")
            if (lockdownDangBat) huyChamDeNoi(ctx)
            return
        }

        // 7) quyết toán
        if (verdict == ExpiryWatch.Verdict.OK) {
            // Ownership is checked again under the lock because the user can disconnect between
            // the verdict and here; the worker's finally still stops the service after that
            // return.
            synchronized(WireguardFlutterPlugin.sLock) {
                // kiểm tra LẠI - khách có thể ngắt giữa verdict→lock
                if (WireguardFlutterPlugin.sHamNative !== tunnel) return
                WireguardFlutterPlugin.datTrangThai("connected")
            }
            Log.i(TAG, "ham WG tu dung: da bat tay" +
                if (lockdownDangBat) " (muon, sau khi giu ham vi lockdown)" else "")
            WireguardFlutterPlugin.sPlugin?.phatStageNative("connected")
            // The long-lived foreground service takes over from here, and any tap notice left by
            // the lockdown path is cancelled.
            WireguardFlutterPlugin.startFgs(ctx)
            WireguardFlutterPlugin.registerNetWatch(ctx)
            huyChamDeNoi(ctx)
        } else {
            Log.w(TAG, "ham WG tu dung: $verdict (khong bat tay) -> ha ham")
            // Any verdict other than OK tears down: sHamNative is cleared before the DOWN
            // transition, a setState failure is only logged, and sTunnel and sConfig are cleared
            // only while they still point at this tunnel.
            synchronized(WireguardFlutterPlugin.sLock) {
                if (WireguardFlutterPlugin.sHamNative !== tunnel) return
                WireguardFlutterPlugin.sHamNative = null
                try {
                    chung.setState(tunnel, Tunnel.State.DOWN, config)
                } catch (t: Throwable) {
                    Log.e(TAG, "ha ham loi: ${t.message}")
                }
                if (WireguardFlutterPlugin.sTunnel === tunnel) {
                    WireguardFlutterPlugin.sTunnel = null; WireguardFlutterPlugin.sConfig = null
                }
            }
            // After the lock is released, network watching stops, disconnected is reported and the
            // tap notice offers a manual reconnect.
            WireguardFlutterPlugin.unregisterNetWatch(ctx)
            WireguardFlutterPlugin.datTrangThai("disconnected")
            WireguardFlutterPlugin.sPlugin?.phatStageNative("disconnected")
            hienChamDeNoi(ctx)
        }
    }

    companion object {
        private const val TAG = "VRAO"
        const val CHANNEL = "vr_reconnect"
        const val NOTIF_ID_STARTER = 1078
        const val NOTIF_ID_TAP = 1077
        const val TEN_HAM = "ralnoria"

        // Đọc lockdown từ GoBackend.VpnService đang chạy qua LockdownProbe; null = không biết.
        private fun docLockdown(): Boolean? {
            // isAlwaysOn and isLockdownEnabled exist on VpnService from Android 10, hence the
            // gate; null also comes back when no Go backend service is running or the probe yields
            // no lockdown entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            val svc = WireguardFlutterPlugin.dichVuGoDangChay() ?: return null
            val ketQua = LockdownProbe.read(
                Build.VERSION.SDK_INT,
                object : LockdownProbe.DichVu {
                    override fun isAlwaysOn(): Boolean = svc.isAlwaysOn
                    override fun isLockdownEnabled(): Boolean = svc.isLockdownEnabled
                },
            )
            return ketQua?.get("lockdown")
        }

        private fun ensureChannel(ctx: Context) {
            // Channels exist from Android 8; creating one with an existing id again is allowed, so
            // this runs before every notice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL, ctx.getString(R.string.vr_wg_ao_channel),
                    NotificationManager.IMPORTANCE_DEFAULT))
            }
        }

        private fun smallIcon(ctx: Context): Int {
            // getIdentifier returns 0 when the drawable is absent from the package, and the app
            // icon is used instead.
            val id = ctx.resources.getIdentifier("ic_stat_ralnoria", "drawable", ctx.packageName)
            return if (id != 0) id else ctx.applicationInfo.icon
        }

        /** Mã nước 2 chữ -> cờ emoji; mã sai -> khiên. */
        fun coTuMaNuoc(cc: String): String {
            // Each letter maps into the regional indicator range: with o = 0x1F1E6 - 65, "vn"
            // becomes "VN", 'V' (86) gives 0x1F1FB and 'N' (78) gives 0x1F1F3. Anything that is
            // not exactly two letters A-Z after trimming gets the fixed fallback symbol.
            val c = cc.trim().uppercase()
            if (c.length != 2 || c.any { it !in 'A'..'Z' }) return "\uD83D\uDEE1"
            val o = 0x1F1E6 - 'A'.code
            return String(Character.toChars(o + c[0].code)) + String(Character.toChars(o + c[1].code))
        }

        /**
         * Posts under NOTIF_ID_TAP, so repeated calls replace one notice rather than stacking; on
         * Android 13 and later nothing is shown without POST_NOTIFICATIONS, and other failures are
         * only logged.
         */
        fun hienChamDeNoi(ctx: Context) {
            try {
                val app = ctx.applicationContext
                // không có quyền thông báo -> không báo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                    return
                }
                ensureChannel(app)
                val notif = NotificationCompat.Builder(app, CHANNEL)
                    .setSmallIcon(smallIcon(app))
                    .setContentTitle(app.getString(R.string.vr_wg_ao_title))
                    .setContentText(app.getString(R.string.vr_wg_ao_text))
                    .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(app.getString(R.string.vr_wg_ao_text)))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // The tap opens the app only when a launch intent exists; NEW_TASK is added
                // because it starts from outside an activity.
                app.packageManager.getLaunchIntentForPackage(app.packageName)?.let { launch ->
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    notif.setContentIntent(PendingIntent.getActivity(app, NOTIF_ID_TAP, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIF_ID_TAP, notif.build())
            } catch (t: Throwable) {
                Log.e(TAG, "hienChamDeNoi: ${t.message}")
            }
        }

        /**
         * Removes the tap notice by the same id; errors are ignored.
         */
        fun huyChamDeNoi(ctx: Context) {
            try {
                val nm = ctx.applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID_TAP)
            } catch (_: Throwable) {}
        }
    }
}
