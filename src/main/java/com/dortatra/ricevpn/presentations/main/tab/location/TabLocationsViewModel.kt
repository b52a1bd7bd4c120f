package com.dortatra.ricevpn.presentations.main.tab.location

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.Done
import com.dortatra.ricevpn.core.base.LoadingIndicator
import com.dortatra.ricevpn.data.model.UISection
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.data.repository.ServerRepository
import com.dortatra.ricevpn.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.dortatra.ricevpn.core.extension.Tracer
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull

@HiltViewModel
class TabLocationsViewModel @Inject constructor(
  private val serverRepos: ServerRepository,
  private val userRepository: UserRepository,
) : BaseViewModel() {

  /**
   * One buffered slot lets emit return without waiting while the collector is still handling the
   * previous action.
   */
  private val actionFlow = MutableSharedFlow<TabLocationsAction>(extraBufferCapacity = 1)

  val stateFlow = MutableStateFlow(LocationsUiState())

  /** True while a page is being fetched. */
  val isLoading = MutableStateFlow(false)

  /** The userInfo collection of the current filter; a new filter replaces it. */
  private var filterJob: Job? = null

  init {
    Tracer.trace()
    actionFlow.map { action -> transform(action) }.launchIn(viewModelScope)
  }

  fun accept(action: TabLocationsAction) {
    viewModelScope.launch {
      actionFlow.emit(action)
    }
  }

  // Reloads the first page whenever the signed-in user changes.
  private fun transform(action: TabLocationsAction) {
    // Actions other than LocationFilter are ignored. Each filter starts its own userInfo
    // collection and stops the one of the filter before.
    if (action is LocationFilter) {
      stateFlow.update { it.copy(filter = action) }
      filterJob?.cancel()
      filterJob = userRepository.userInfo.filterNotNull()
        .distinctUntilChangedBy(UserInfoIdSelector)
        .onEach {
          getLocations(
            1, action.countryCode, action.regionCode, Done, action.searchQuery
          )
        }
        .launchIn(viewModelScope)
    }
  }

  /** The next page under the current filter, while a full page came last. */
  fun getServers() {
    val state = stateFlow.value
    if (state.hasMore) {
      getLocations(state.page + 1, state.filter.countryCode, state.filter.regionCode, Done, state.keyword)
    }
  }

  /** The first page again under the current filter. */
  fun refresh() {
    val filter = stateFlow.value.filter
    getLocations(1, filter.countryCode, filter.regionCode, Done, filter.searchQuery)
  }

  // Groups the servers into one section per state.
  private fun buildSections(servers: List<VpnServer>): List<UISection> =
    servers.groupBy(VpnServerStateSelector).map { (state, items) -> UISection(state, items) }

  private fun getLocations(
    page: Int,
    countryCode: String?,
    regionCode: String?,
    indicator: LoadingIndicator,
    keyword: String? = null,
  ) = serverRepos.getSections(countryCode, page, keyword, regionCode)
    .transformLoading(indicator)
    .onStart { isLoading.value = true }
    .onCompletion { isLoading.value = false }
    .map { servers -> buildSections(servers) }
    .onEach { results ->
      val newLocations = if (page == 1) {
        results
      } else {
        // Later pages go after the sections already shown.
        stateFlow.value.locations + results
      }
      // A full page of 20 per loaded page means more may follow.
      val pageLimit = page * 20
      // This counts servers, not sections: page 2 with 40 servers sets hasMore, 35 clears it.
      val total = newLocations.sumOf { it.servers.size }
      Tracer.trace()
      stateFlow.update { state ->
        state.copy(
          locations = newLocations,
          hasMore = total == pageLimit,
          page = page,
          keyword = keyword
        )
      }
    }
    .launchIn(viewModelScope)
}
