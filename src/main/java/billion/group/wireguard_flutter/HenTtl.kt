package billion.group.wireguard_flutter

import kotlinx.coroutines.delay

/** Waits [ttlMs], then tears down the block if generation [theHe] has expired. */
internal suspend fun henTtl(ttlMs: Long, theHe: Int) {
    delay(ttlMs)

    // The expiry check and goChanLocked run in one sLock section, as the name goChanLocked
    // expects.
    synchronized(WireguardFlutterPlugin.sLock) {
        if (HamChan.goKhiHetHan(
                theHe,
                WireguardFlutterPlugin.chanTheHe,
                WireguardFlutterPlugin.chanLaHienTai())) {
            WireguardFlutterPlugin.goChanLocked("het TTL ${ttlMs} ms, the he $theHe")
        }
    }
}
