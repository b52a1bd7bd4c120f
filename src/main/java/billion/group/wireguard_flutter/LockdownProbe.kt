package billion.group.wireguard_flutter

import android.os.Build

/** Reads the always-on and lockdown flags of the running VPN service (API 29 and later). */
object LockdownProbe {
    interface DichVu {
        fun isAlwaysOn(): Boolean
        fun isLockdownEnabled(): Boolean
    }

    /** null when the SDK is too old or no service runs. */
    fun read(sdk: Int, dichVu: DichVu?): Map<String, Boolean>? {
        if (sdk < Build.VERSION_CODES.Q || dichVu == null) return null
        return mapOf("alwaysOn" to dichVu.isAlwaysOn(), "lockdown" to dichVu.isLockdownEnabled())
    }
}
