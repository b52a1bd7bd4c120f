package billion.group.wireguard_flutter

import android.os.PowerManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Loop poll tốc độ + notification mỗi 2s khi màn bật.
 *
 * Khi màn TẮT thì không đọc statistics và không post notification, chỉ reset
 * mốc tính tốc độ và chờ 30s tới tick sau. */
internal suspend fun WireguardFlutterPlugin.startStatsLoop(pm: PowerManager?) {
    while (coroutineContext.isActive) {
        // Without a PowerManager the screen counts as on, so polling continues.
        val layBangThongDuoc = pm?.isInteractive ?: true
        var down = 0.0; var up = 0.0
        if (layBangThongDuoc) {
            down = 0.0; up = 0.0
            try {
                val b = backend; val t = tunnel
                if (b != null && t != null && b.runningTunnelNames.isNotEmpty()) {
                    val s = b.getStatistics(t); val now = System.currentTimeMillis()
                    // Example: 2,000,000 more bytes received with dt = 2.0 s gives a down speed of
                    // 1,000,000 bytes/s.
                    val dt = (now - lastAt) / 1000.0
                    // The first sample after lastAt was reset only sets the baseline, so that tick
                    // shows 0.
                    if (lastAt > 0 && dt > 0) {
                        // Clamped at 0 so a counter that drops never shows a negative speed.
                        down = (s.totalRx() - lastRx).coerceAtLeast(0) / dt
                        up = (s.totalTx() - lastTx).coerceAtLeast(0) / dt
                    }
                    lastRx = s.totalRx(); lastTx = s.totalTx(); lastAt = now
                }
            } catch (e: Throwable) { /* đọc stats lỗi → tốc độ tick này giữ 0 */ }
            val elapsed = (System.currentTimeMillis() - connectedSince) / 1000
            val body = "↓ ${fmtSpeed(down)}   ↑ ${fmtSpeed(up)} · ${fmtTime(elapsed)}"
            withContext(Dispatchers.Main) { showConnectedNotif(body) }
        } else {
            // Màn tắt: bỏ qua poll, reset mốc để lần bật màn sau không tính sai tốc độ.
            lastAt = 0L
        }
        // Ticks every 2 s while the screen is on, and every 30 s while it is off.
        delay(if (layBangThongDuoc) 2000L else 30_000L)
    }
}
