/*
 * Starts loading tags from the repository when the view model is created and keeps the latest list
 * in tagState for the fragment to observe.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.DoneEvent
import com.dortatra.ricevpn.data.model.Tag
import com.dortatra.ricevpn.data.repository.ServerRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

@HiltViewModel
class TagLocationViewModel @Inject constructor(
    serverRepos: ServerRepository
) : BaseViewModel() {
    /**
     * Starts empty, so observers see an empty list until the repository emits.
     */
    val tagState: MutableStateFlow<TagState> = MutableStateFlow(TagState(emptyList()))

    init {
        // Each emission replaces the whole list, and collection stops when viewModelScope is
        // cancelled.
        serverRepos.getTags()
            .transformLoading(DoneEvent.Default)
            .onEach { source -> tagState.update { it.copy(tags = source) } }
            .launchIn(viewModelScope)
    }
}

/** The tags the tag list shows. */
data class TagState(val tags: List<Tag>)
