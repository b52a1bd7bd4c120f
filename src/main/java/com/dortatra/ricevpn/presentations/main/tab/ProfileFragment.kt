/*
 * Runs the profile tab: it sets up the delete-account and logout rows, shows a version label, and
 * rebuilds a settings list whenever user info appears in the shared main view model state. Tapping
 * a settings row goes through one `when` over `SettingType`. A row can navigate inside the nav
 * graph, start an activity, open a share chooser, open the store page or open a browser link.
 * Logout only reaches the view model after the user confirms it in a bottom sheet.
 */
package com.dortatra.ricevpn.presentations.main.tab

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.app.ShareCompat
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseError
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.extension.selectNotNull
import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.databinding.FragmentProfileBinding
import com.dortatra.ricevpn.presentations.settings.LanguageActivity
import com.dortatra.ricevpn.presentations.main.MainEvent
import com.dortatra.ricevpn.presentations.main.MainUiState
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.adapter.SettingType
import com.dortatra.ricevpn.presentations.main.adapter.SettingsAdapter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.dortatra.ricevpn.utils.openStorePage

class ProfileFragment : BaseFragment<FragmentProfileBinding>(FragmentProfileBinding::inflate) {

    /**
     * Scoped to the main_nav_graph back stack entry, so every fragment in that graph that asks for
     * it this way gets the same MainViewModel instance and state.
     */
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)

    override fun onError(error: BaseError) {
    }
    override fun onViewCreated(view: View) {
        // Pulling to refresh hides the spinner again straight away and reloads nothing.
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
        }

        binding.viewDelete.apply {
            root.setText(R.string.delete_account)
            root.setOnClickListener {
                // Qualified with this@ProfileFragment because inside apply the receiver is the
                // included row binding, not the fragment.
                this@ProfileFragment.findNavController().navigate(R.id.action_profileFragment_to_deleteAccountFragment)
            }
        }

        binding.viewLogout.apply {
            root.setText(R.string.log_out)
            root.setOnClickListener {
                // Shown on childFragmentManager, so the dialog is tied to this fragment rather
                // than the hosting activity.
                GeneralBottomSheetDialog(
                    title = getString(R.string.log_out),
                    message = getString(R.string.sure_logout),
                    topBtnText = getString(R.string.cancel),
                    bottomBtnText = getString(R.string.log_out)
                ).apply {
                    // The callback receives the dialog, closes it first, and then sends
                    // MainEvent.Logout. What logging out does is left entirely to the view model.
                    confirmListener = {
                        it.dismiss()
                        mainViewModel.onEvent(MainEvent.Logout)
                    }
                }.show(childFragmentManager, GeneralBottomSheetDialog.TAG)
            }
        }

        binding.tvVersion.text = "3.3.0 (28952182)"

        // createAdapter runs once for each userInfo value this flow emits. Each run builds a new
        // SettingsAdapter for that user and replaces the previous one, so scroll position and
        // adapter state are not kept across updates.
        mainViewModel.uiState
            .selectNotNull(MainUiState::userInfo)
            .onEach {
                createAdapter(it)
            }
            .launchIn(viewLifecycleScope)
    }

    /**
     * The rows are always every SettingType entry in enum order, submitted after the adapter is
     * set. The userInfo argument reaches only the adapter and does not change which rows appear.
     */
    private fun createAdapter(userInfo: UserInfo) {
        binding.rvSettings.apply {
            // Tells RecyclerView that adapter content changes do not resize the list itself, which
            // lets it skip some layout passes.
            this@apply.setHasFixedSize(true)
            adapter = SettingsAdapter(
                userInfo = userInfo,
                navigateToReferFriend = {

                },
                navigateToUpgrade = {

                },
                navigateToSetting = { value:SettingType ->
                    when (value) {
                        SettingType.VpnProtocols -> {
                            this@ProfileFragment.findNavController().navigate(R.id.action_mainFragment_to_vpnProtocolFragment)
                        }

                        SettingType.KillSwitch -> {
                            this@ProfileFragment.findNavController().navigate(R.id.action_mainFragment_to_killSwitchFragment)
                        }
                        SettingType.ThreatManager -> {
                            this@ProfileFragment.findNavController().navigate(R.id.action_mainFragment_to_threatManagerFragment)
                        }
                        SettingType.ScanQrCode -> {
                            findNavController().navigate(
                                R.id.action_to_scanQrCode
                            )
                        }
                        // Starts LanguageActivity with EXTRA_IS_LAUNCHING set to false, rather
                        // than navigating inside this graph.
                        SettingType.Language -> {
                            val context = requireContext()
                            val intent = Intent(context, LanguageActivity::class.java)
                            intent.putExtra("EXTRA_IS_LAUNCHING", false)
                            context.startActivity(intent)
                        }

                        SettingType.Share -> {
                            // Uses the RecyclerView's context from the apply receiver. The share
                            // sheet is a plain-text ACTION_SEND chooser carrying a store link.
                            this@apply.context?.let { context ->
                                ShareCompat.IntentBuilder(context).setType("text/plain")
                                    .setChooserTitle("Share")
                                    .setText("http://play.google.com/store/apps/details?id=com.example.app")
                                    .startChooser()
                            }
                        }

                        SettingType.Rate -> {
                            // Hands the list's context to openStorePage, which does all the work
                            // for this row.
                            this@apply.context?.let { openStorePage(it) }
                        }

                        SettingType.Terms -> {
                            this@apply.context?.let { context ->
                                val browserIntent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/terms"))
                                // Any exception from startActivity is swallowed, so a tap with no
                                // app able to handle ACTION_VIEW does nothing instead of crashing
                                // the fragment.
                                try {
                                    context.startActivity(browserIntent)
                                } catch (e: Exception) {
                                    // no app can open the link
                                }
                            }
                        }

                        SettingType.PrivatePolicy -> {
                            this@apply.context?.let { context ->
                                val browserIntent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/policy"))
                                // Same ACTION_VIEW pattern as Terms, with the same silent handling
                                // when the link cannot be opened.
                                try {
                                    context.startActivity(browserIntent)
                                } catch (e: Exception) {
                                    // no app can open the link
                                }
                            }
                        }
                        // Headers, Email and Account open nothing.
                        else -> {}
                    }
                }
            )
        }
        (binding.rvSettings.adapter as SettingsAdapter).submitList(SettingType.entries)
    }

}
