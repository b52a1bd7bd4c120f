package com.dortatra.ricevpn.presentations.main.tab.location

import com.dortatra.ricevpn.data.model.VpnServer

/** What the static IP tab asks of TabStaticIpViewModel. */
sealed interface ViewAction

/** One page of the static IP servers, or of the user's favourites. */
open class GetServersAction(val favorites: Boolean, val keyword: String?, val page: Int) : ViewAction

/** The first page of static IP servers. */
object LoadServersAction : GetServersAction(favorites = false, keyword = null, page = 1)

/** The first page of the user's favourites. */
object ShowFavoritesAction : GetServersAction(favorites = true, keyword = null, page = 1)

data class AddFavoriteAction(val server: VpnServer) : ViewAction

data class RemoveFavoriteAction(val server: VpnServer) : ViewAction

/** The row at index changed in place. */
data class IndexedEvent(val index: Int)

typealias UpdateItemCommand = IndexedEvent

/** The static IP list; isFirstLoad is set while it shows the favourites. */
data class LocationsState(
    val keyword: String?,
    val isFirstLoad: Boolean,
    val hasNextPage: Boolean,
    val currentPage: Int,
    val servers: List<VpnServer>,
) {
    val isFavorite: Boolean get() = isFirstLoad
}

typealias TabStaticIpUiState = LocationsState
