package billion.group.wireguard_flutter

import android.os.Build

/** The notification permission (API 33 and later) is asked once per process, and only while missing. */
object XinQuyenThongBao {
    @Volatile private var daXin = false

    @Synchronized
    fun giuLuot(sdk: Int, daCo: Boolean): Boolean {
        if (sdk < Build.VERSION_CODES.TIRAMISU || daCo || daXin) return false
        daXin = true
        return true
    }
}
