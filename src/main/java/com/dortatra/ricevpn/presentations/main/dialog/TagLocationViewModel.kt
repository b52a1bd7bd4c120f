package com.dortatra.ricevpn.presentations.main.dialog

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.DoneEvent
import com.dortatra.ricevpn.data.repository.ServerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

class TagLocationViewModel(
    serverRepos: ServerRepository
) : BaseViewModel() {
    /**
     * The state starts with an empty list, so observers see no tags until getTags first emits.
     */
    val tagState: MutableStateFlow<TagState> = MutableStateFlow(TagState(emptyList()))

    init {
        serverRepos.getTags()
            .transformLoading(loadingLevel = DoneEvent.Default)
            .onEach { source -> tagState.update { it.copy(tags = source) } }
            .launchIn(viewModelScope)
    }
}
