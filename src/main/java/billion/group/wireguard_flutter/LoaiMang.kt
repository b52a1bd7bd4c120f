package billion.group.wireguard_flutter

/** The kind of the underlying (non-VPN) network, as told to Dart. */
object LoaiMang {
    fun tu(coMang: Boolean, vpn: Boolean, wifi: Boolean, diDong: Boolean, ethernet: Boolean): String = when {
        !coMang -> "none"
        wifi -> "wifi"
        diDong -> "cellular"
        ethernet -> "ethernet"
        vpn -> "vpn"
        else -> "other"
    }
}
