/*
 * Looks up details for an IP address on the injected dispatcher and publishes the result through a
 * state flow. Each lookup is bracketed by the caller's loading event and a done event on the base
 * view model's event stream.
 */
package com.dortatra.ricevpn.presentations.main.tab

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.DoneEvent
import com.dortatra.ricevpn.core.base.LoadingIndicator
import com.dortatra.ricevpn.data.model.IpInfo
import com.dortatra.ricevpn.data.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DetailViewModel @Inject constructor(
    private val ioDispatcher: CoroutineDispatcher,
    private val userRepos: UserRepository
) : BaseViewModel() {

    /**
     * Stays null until a lookup succeeds; a failed lookup keeps the previous value.
     */
    val ipInfo: MutableStateFlow<IpInfo?> = MutableStateFlow(null)

    fun checkIP(ip: String?, loading: LoadingIndicator) = viewModelScope.launch(ioDispatcher) {
        try {
            uiEvents.emit(loading)
            val result = userRepos.getIpInfo(
                ip = ip ?: "",
            )

            ipInfo.emit(result)
        } catch (e: java.lang.Exception) {
            uiEvents.emit(DoneEvent)
        } finally {
            // Runs after both success and failure, so the loading state is closed either way.
            uiEvents.emit(DoneEvent)
        }
    }
}
