/*
 * Settings screen that saves the chosen VPN protocol when one of three buttons is tapped and keeps
 * three switches matching the saved value. Taps only write to the preferences; the switches change
 * only when the observed preference flow emits, so the display follows the stored value rather
 * than the tap itself.
 */
package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.model.ProtocolEnum
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.databinding.FragmentVpnProtocolBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint
class VpnProtocolFragment: BaseBindingFragment<FragmentVpnProtocolBinding>(FragmentVpnProtocolBinding::inflate) {

    override val viewModel: BaseViewModel by viewModels()

    @Inject
    lateinit var dataStore: PreferencesManager

    override fun setupViews(view: View) {
        binding.toolbar.setOnLeftButtonClick {  }

        binding.btnIkev2.setOnClickListener {
            lifecycleScope.launch {
                // The protocol is stored as its enum ordinal, so reordering ProtocolEnum changes
                // which protocol a saved number means.
                dataStore.put(PreferenceKeys.protocol, ProtocolEnum.IKEv2.ordinal)
            }
        }

        binding.btnWireguard.setOnClickListener {
            lifecycleScope.launch {
                dataStore.put(PreferenceKeys.protocol, ProtocolEnum.Wireguard.ordinal)
            }
        }

        binding.btnOvpn.setOnClickListener {
            lifecycleScope.launch {
                dataStore.put(PreferenceKeys.protocol, ProtocolEnum.OpenVPN.ordinal)
            }
        }

        // Reflect the stored protocol (IKEv2 by default) in the switches
        dataStore.observe(PreferenceKeys.protocol, ProtocolEnum.IKEv2.ordinal)
            .onEach {
                // Maps the stored ordinal back by index; a stored number outside the range of
                // ProtocolEnum.entries would throw here.
                val protocol = ProtocolEnum.entries[it]
                // Since protocol holds one value, exactly one of the three switches ends up
                // checked.
                binding.switchIkev2.isChecked = protocol == ProtocolEnum.IKEv2
                binding.switchOvpn.isChecked = protocol == ProtocolEnum.OpenVPN
                binding.switchWireguard.isChecked = protocol == ProtocolEnum.Wireguard
            }
            .launchIn(viewLifecycleScope)
    }
}
