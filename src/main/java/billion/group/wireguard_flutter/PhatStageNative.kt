package billion.group.wireguard_flutter

// phat stage VPN qua vpnStageSink & luu lam stage gan nhat
private suspend fun WireguardFlutterPlugin.phatStageNative(stage: String) {
    // Stored before emitting, so the last stage is kept even when no sink is attached.
    WireguardFlutterPlugin.state = stage
    vpnStageSink?.success(stage)
}
