/*
 * Supplies the two hooks KillSwitchBaseFragment asks for: a fragment-scoped BaseViewModel and
 * toolbar setup that wires the left button to back navigation.
 */
package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.KillSwitchBaseFragment
import com.dortatra.ricevpn.databinding.FragmentKillSwitchBinding

class KillSwitchFragment : KillSwitchBaseFragment<BaseViewModel, FragmentKillSwitchBinding>(FragmentKillSwitchBinding::inflate) {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    private val baseViewModel: BaseViewModel by viewModels()

    /**
     * Returns the lazily created viewModels() instance, which is built on first access and reused
     * on later calls.
     */
    override fun provideViewModel(): BaseViewModel {
        return baseViewModel
    }

    override fun setupViews(view: View) {
        // Going through onBackPressedDispatcher instead of calling finish() lets any registered
        // back callbacks run first.
        viewBinding().toolbar.setOnLeftButtonClick {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }
}
