/*
 * Defines a lambda that packs three VPN states into a Triple, keeping argument order.
 */
package com.dortatra.ricevpn.core.manager

import org.strongswan.android.logic.VpnStateService

val stateTriple: (VpnStateService.State, VpnStateService.State, VpnStateService.State) -> Triple<VpnStateService.State, VpnStateService.State, VpnStateService.State> =
    { first, second, third -> Triple(first, second, third) }
