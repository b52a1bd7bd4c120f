/*
 * Fetches VPN server lists, tags and favourite changes from UserApi and wraps each call in a cold
 * Flow that makes its request and emits once each time it is collected. Every list request asks
 * for PAGE_SIZE rows tagged with OS, and list results are logged through processServers before
 * being emitted. selectServer suspends instead and returns one server for a connection choice. No
 * state is kept between calls.
 */
package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.core.extension.LoggerFactory
import com.dortatra.ricevpn.data.api.UserApi
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.Tag
import com.dortatra.ricevpn.data.model.VpnServer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Singleton
class ServerRepositoryImpl @Inject constructor(
    val userApi: UserApi,
) : ServerRepository {

    override fun getLocations(
        category: String?,
        tagId: String?,
        keyword: String,
        page: Int
    ): Flow<List<VpnServer>> = flow {
        val response = userApi.getServers(
            keyword = keyword,
            page = page,
            limit = PAGE_SIZE,
            os = OS,
            // A tag filter takes precedence over the category
            category = if (tagId != null) null else category,
            tag = tagId
        )

        val raw = response.data
        processServers(raw)
        emit(raw)
    }

    override fun getFavorites(
        keyword: String,
        page: Int
    ): Flow<List<VpnServer>> = flow {

        val response = userApi.favorites(
            keyword = keyword,
            page = page,
            limit = PAGE_SIZE,
            os = OS
        )

        val raw = response.data
        processServers(raw)
        emit(raw)
    }

    override fun getStaticIps(
        keyword: String,
        page: Int
    ): Flow<List<VpnServer>> = flow {
        val response = userApi.getStaticIpServers(
            keyword = keyword,
            page = page,
            limit = PAGE_SIZE,
            os = OS
        )

        val raw = response.data

        // Number consecutive servers of the same state
        if (raw.isNotEmpty()) {
            // A server whose state equals the previous one's gets the previous index plus one. For
            // example, states A, A, B with the first index 0 become 0, 1, and B keeps the index
            // the API gave it.
            for (i in 1 until raw.size) {
                if (raw[i - 1].state == raw[i].state) {
                    raw[i].index = raw[i - 1].index + 1
                }
            }
        }

        processServers(raw)
        emit(raw)
    }

    override fun getTags(): Flow<List<Tag>> = flow {

        val response = userApi.getTags()
        emit(response.data)
    }

    /**
     * Unit is emitted only after the API call returns, so a failing call reaches the collector as
     * an exception and nothing is emitted.
     */
    override fun addFavorite(server: VpnServer): Flow<Unit> = flow {
        userApi.addToFavorites(server.id)
        emit(Unit)
    }

    override fun removeFavorite(server: VpnServer): Flow<Unit> = flow {
        userApi.removeFromFavorites(server.id)
        emit(Unit)
    }

    override suspend fun selectServer(connection: BestEnum, state: String?, search: String?): VpnServer {
        // Connection uses the best-connection endpoint, and Undefine searches with the search
        // text. Any other value sends its name as the category with no search.
        val servers = when (connection) {
            BestEnum.Connection -> userApi.getBestConnectionServers(null).data
            BestEnum.Undefine -> userApi.getServers(search, 1, PAGE_SIZE, OS, null, null).data
            else -> userApi.getServers(null, 1, PAGE_SIZE, OS, connection.name, null).data
        }
        // If every server has the given state, the first one is used anyway. On an empty list,
        // first() throws NoSuchElementException.
        return servers.firstOrNull { it.state != state } ?: servers.first()
    }

    /** Logs what a list call brought. */
    private fun processServers(servers: List<VpnServer>) {
        LoggerFactory.d("${servers.size} servers loaded")
    }

    companion object {
        const val PAGE_SIZE = 20
        const val OS = "android"
    }
}
