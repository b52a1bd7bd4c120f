/*
 * Binds the OpenVPN and WireGuard manager interfaces to the implementations that ProtocolManager
 * casts back to.
 */
package com.dortatra.ricevpn.core.manager

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class ManagerModule {
    @Binds
    abstract fun openVpnManager(impl: OpenVPNManagerImpl): OpenVPNManager

    @Binds
    abstract fun wireguardManager(impl: WireguardManagerImpl): WireguardManager
}
