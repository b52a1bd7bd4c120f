package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.VpnServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Unit is emitted only after removeFromFavorites returns, and each collection sends the request
 * again.
 */
public fun ServerRepositoryImpl.removeFavorite(server: VpnServer): Flow<Unit> = flow {
    userApi.removeFromFavorites(server.id)
    emit(Unit)
}
