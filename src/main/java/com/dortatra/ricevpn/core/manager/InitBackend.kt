package com.dortatra.ricevpn.core.manager

import com.wireguard.android.backend.GoBackend

internal suspend inline fun WireguardManagerImpl.initBackend() {
    try {
        val backend = GoBackend(context)
        // Only reached when GoBackend construction succeeds; otherwise no backend is set here.
        backendProvider.setBackend(backend)
    } catch (_: Throwable) {
        // Failures while creating the backend are ignored
    }
}
