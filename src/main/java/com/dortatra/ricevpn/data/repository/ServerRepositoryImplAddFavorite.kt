package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.VpnServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The request runs on each collection, and Unit is emitted only after addToFavorites returns.
 */
public fun ServerRepositoryImpl.addFavorite(server: VpnServer): Flow<Unit> = flow {
    userApi.addToFavorites(server.id)
    emit(Unit)
}
