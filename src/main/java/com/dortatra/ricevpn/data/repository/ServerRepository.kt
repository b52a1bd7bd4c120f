package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.Tag
import com.dortatra.ricevpn.data.model.VpnServer
import kotlinx.coroutines.flow.Flow

/** The server lists, 20 to a page, and the user's favourites. */
interface ServerRepository {
    fun getLocations(category: String?, tagId: String?, keyword: String, page: Int): Flow<List<VpnServer>>

    fun getFavorites(keyword: String, page: Int): Flow<List<VpnServer>>

    fun getStaticIps(keyword: String, page: Int): Flow<List<VpnServer>>

    fun getTags(): Flow<List<Tag>>

    // The same lists under the names and forms the screens call
    fun getSections(category: String?, page: Int, keyword: String?, tagId: String?) =
        getLocations(category, tagId, keyword.orEmpty(), page)

    fun getFavoriteServers(page: Int) = getFavorites("", page)

    fun getstaticIpServers(page: Int, keyword: String?) = getStaticIps(keyword.orEmpty(), page)

    fun addFavorite(server: VpnServer): Flow<Unit>

    fun removeFavorite(server: VpnServer): Flow<Unit>

    /** A server for the connection type, in another state than the given one where there is one. */
    suspend fun selectServer(connection: BestEnum, state: String?, search: String?): VpnServer
}
