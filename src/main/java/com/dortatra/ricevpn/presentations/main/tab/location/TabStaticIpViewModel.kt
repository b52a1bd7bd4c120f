/*
 * Holds the paged server list for a location tab, which shows either favorite servers or static-IP
 * servers from ServerRepository. The UI calls accept with a ViewAction, and the init collector
 * routes it through transform to a loader or a favorite toggle. Loaders merge each page into
 * state. Favorite toggles change the server object itself and emit its list index on scrollEvents.
 */
package com.dortatra.ricevpn.presentations.main.tab.location

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.Done
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.data.repository.ServerRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

@HiltViewModel
class TabStaticIpViewModel @Inject constructor(
    val ioDispatcher: CoroutineDispatcher,
    val serverRepository: ServerRepository,
) : BaseViewModel() {

    /**
     * The one extra buffer slot lets an emit finish while the collector is still handling the
     * previous action. Further emits suspend until it catches up.
     */
    val actions = MutableSharedFlow<ViewAction>(extraBufferCapacity = 1)
    val scrollEvents = MutableSharedFlow<IndexedEvent>(extraBufferCapacity = 1)
    val state = MutableStateFlow(
        LocationsState(
            keyword = null,
            isFirstLoad = false,
            hasNextPage = true,
            currentPage = 1,
            servers = emptyList(),
        )
    )

    init {
        // All actions run in order in this single coroutine. A load that is still collecting holds
        // back every later action, including favorite toggles.
        actions.map { transform(it) }.launchIn(viewModelScope)
    }

    infix fun accept(action: ViewAction) {
        viewModelScope.launch { actions.emit(action) }
    }

    private suspend fun transform(action: ViewAction) {
        when (action) {
            is GetServersAction -> {
                if (action.favorites) {
                    getFavorite(action.page)
                } else {
                    getStaticIps(action.keyword, action.page)
                }
            }
            is AddFavoriteAction -> {
                addFavorite(action)
            }
            is RemoveFavoriteAction -> {
                removeFavorite(action)
            }
        }
    }

    /**
     * The server is changed in place and state is not replaced, so state collectors see no change.
     * The index on scrollEvents is the only signal.
     */
    private suspend fun updateFavorite(server: VpnServer, isFavorited: Boolean) {
        val preState = state.value

        server.setFavorited(isFavorited)

        // indexOf matches by equals, and it gives -1 when the server is not in the current list.
        // That -1 is still emitted.
        val index = preState.servers.indexOf(server)

        scrollEvents.emit(IndexedEvent(index))
    }

    private suspend fun addFavorite(action: AddFavoriteAction) {
        // Collecting to completion makes the repository call finish before the local flag changes.
        serverRepository.addFavorite(action.server).collect()
        updateFavorite(action.server, true)
    }

    private suspend fun removeFavorite(action: RemoveFavoriteAction) {
        serverRepository.removeFavorite(action.server).collect()
        updateFavorite(action.server, false)
    }

    private suspend fun getFavorite(page: Int) {
        // With collectLatest, a new emission cancels the block still running for the previous one.
        serverRepository.getFavoriteServers(page).transformLoading(Done).collectLatest { serverList ->
            Timber.e("serverList.size => ${serverList.size} thread => ${Thread.currentThread().name}")
            var groupServers: List<VpnServer>
            // Page 1 replaces the list, and later pages are appended to whatever state holds now.
            if (page == 1) {
                groupServers = serverList
            } else {
                groupServers = state.value.servers + serverList
            }
            // Paging continues until a page comes back empty.
            val hasNextPage = serverList.size > 0
            state.update {
                it.copy(
                    keyword = it.keyword,
                    isFirstLoad = true,
                    hasNextPage = hasNextPage,
                    currentPage = page,
                    servers = groupServers,
                )
            }
        }
    }

    private suspend fun getStaticIps(
        keyword: String?,
        page: Int,
    ) {
        serverRepository.getstaticIpServers(page, keyword).transformLoading(Done).collectLatest { serverList ->
            Timber.e("serverList.size => ${serverList.size} thread => ${Thread.currentThread().name}")
            var groupServers: List<VpnServer>
            if (page == 1) {
                groupServers = serverList
            } else {
                groupServers = state.value.servers + serverList
            }
            val perPage = 20
            // For example, page 3 expects 60 rows in total. Exactly 60 means another page may
            // exist, while 57 means the end was reached.
            val limit = page * perPage
            val currentRecords = groupServers.size

            Timber.e("currentRecords => $currentRecords")

            // Only a completely filled set of pages means more may follow
            val hasNextPage = currentRecords == limit

            state.update {
                it.copy(
                    keyword = keyword,
                    isFirstLoad = false,
                    hasNextPage = hasNextPage,
                    currentPage = page,
                    servers = groupServers,
                )
            }
        }
    }
}
