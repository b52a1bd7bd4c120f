package com.dortatra.ricevpn.presentations.main.tab.location

import com.dortatra.ricevpn.data.model.UISection

/** What the location lists ask of TabLocationsViewModel. */
sealed interface TabLocationsAction

/**
 * The server list's filter: a category (a best type's name), a tag and a search text. The view
 * model reads the category as countryCode and the tag as regionCode.
 */
data class LocationFilter(
    val gatewayFilter: String? = null,
    val searchQuery: String? = null,
    val tagId: String? = null,
) : TabLocationsAction {
    val countryCode: String? get() = gatewayFilter
    val regionCode: String? get() = tagId
}

/** The loaded sections, one per state, and where paging stands. */
data class LocationsUiState(
    val locations: List<UISection> = emptyList(),
    val hasMore: Boolean = true,
    val page: Int = 1,
    val keyword: String? = null,
    val filter: LocationFilter = LocationFilter(),
) {
    val sections: List<UISection> get() = locations
}
