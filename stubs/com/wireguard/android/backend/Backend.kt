// Stand-in for WireGuard's Backend (com.wireguard.android.backend): the type GoBackend implements.
package com.wireguard.android.backend

interface Backend
