/*
 * Sets up the threat manager settings screen, whose only handler is on the toolbar's left button,
 * given to the shared ViewClickListener.
 */
package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseSettingsFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.databinding.FragmentThreatManagerBinding
import com.dortatra.ricevpn.utils.ViewClickListener

class ThreatManagerFragment : BaseSettingsFragment<FragmentThreatManagerBinding>(
    inflate = FragmentThreatManagerBinding::inflate
) {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Created lazily on first access and scoped to this fragment.
     */
    override val viewModel: BaseViewModel by viewModels()

    override fun onViewCreated(view: View) {
        // The listener gets this fragment and the code 13; no other view on this screen gets a
        // listener here.
        binding.toolbar.setOnLeftButtonClick(ViewClickListener(this, 13))
    }
}
