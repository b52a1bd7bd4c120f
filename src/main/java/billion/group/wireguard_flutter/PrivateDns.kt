package billion.group.wireguard_flutter

import android.os.Build

/** Private DNS on the VPN network: "strict" (a named server), "opportunistic", "off", or "na" when unknown. */
object PrivateDns {
    fun tu(sdk: Int, coVpn: Boolean, dangBat: Boolean, tenMayChu: String?): String = when {
        sdk < Build.VERSION_CODES.P || !coVpn -> "na"
        !dangBat -> "off"
        !tenMayChu.isNullOrEmpty() -> "strict"
        else -> "opportunistic"
    }
}
