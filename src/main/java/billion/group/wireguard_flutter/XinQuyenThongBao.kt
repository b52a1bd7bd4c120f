package billion.group.wireguard_flutter

/** The notification permission (API 33 and later) is asked once per process, and only while missing. */
object XinQuyenThongBao {
    @Volatile private var daXin = false

    @Synchronized
    fun giuLuot(sdk: Int, daCo: Boolean): Boolean {
        if (sdk < 33 || daCo || daXin) return false
        daXin = true
        return true
    }
}
