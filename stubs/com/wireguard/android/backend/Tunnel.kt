// Stand-in for WireGuard's Tunnel (com.wireguard.android.backend): what GoBackend brings up or down.
package com.wireguard.android.backend

interface Tunnel {
    enum class State { DOWN, UP }
}
