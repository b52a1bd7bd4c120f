/*
 * Decides where the app goes after the splash screen from a stored flag, and emits that choice
 * once per execute call after a one-second pause.
 */
package com.dortatra.ricevpn.presentations.launching

import androidx.lifecycle.viewModelScope
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import com.dortatra.ricevpn.data.preferences.PreferenceKeys

@HiltViewModel
class SplashViewModel @Inject constructor(private val storeManager: PreferencesManager) : BaseViewModel() {
    /**
     * With no replay, a command emitted before any collector subscribes is lost; the one extra
     * slot lets emit return without waiting for a slow collector.
     */
    val uiCommands = MutableSharedFlow<UICommand>(extraBufferCapacity = 1)
    
    fun execute() = viewModelScope.launch {
        // A missing key reads as false, so a first launch routes to the commitment screen.
        val isCompleted = storeManager.read(PreferenceKeys.KEY_ACCEPTED_COMMITMENT, false)
        val command = if (!isCompleted) { UICommand.ToCommitment } else { UICommand.ToMain }
        delay(1000L)
        uiCommands.emit(command)
    }

    sealed class UICommand {
        object ToMain : UICommand()
        object ToCommitment : UICommand()
    }
}
