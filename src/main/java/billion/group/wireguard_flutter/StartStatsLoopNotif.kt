/*
 * Passes the given body text straight to showConnectedNotif.
 */
package billion.group.wireguard_flutter

private fun WireguardFlutterPlugin.startStatsLoopNotif(body: String) {
    showConnectedNotif(body)
}
