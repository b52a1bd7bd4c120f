package billion.group.wireguard_flutter

/** Private DNS on the VPN network: "strict" (a named server), "opportunistic", "off", or "na" when unknown. */
object PrivateDns {
    fun tu(sdk: Int, coVpn: Boolean, dangBat: Boolean, tenMayChu: String?): String = when {
        sdk < 28 || !coVpn -> "na"
        !dangBat -> "off"
        !tenMayChu.isNullOrEmpty() -> "strict"
        else -> "opportunistic"
    }
}
