/*
 * Shows a refreshable, searchable list of static-IP servers with favorites, driven by the tab view
 * model's state and the shared MainViewModel. Loading is requested once in onCreate. bindViews
 * then wires the refresh, favorites, search and scroll inputs, and collects state flows in the
 * view lifecycle scope to feed the adapter and the favorite switch. Picking a server dispatches a
 * selection to MainViewModel, whose preferred server drives the row highlight. Favorite taps pass
 * a pro check and then a confirmation dialog before the add or remove action reaches the tab view
 * model.
 */
package com.dortatra.ricevpn.presentations.main.tab.location

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.base.BaseViewModelFragment
import com.dortatra.ricevpn.core.extension.FragmentHostFinder
import com.dortatra.ricevpn.core.extension.filterIsInstanceWithValue
import com.dortatra.ricevpn.core.extension.selectDistinct
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.databinding.DialogAddFavoriteBinding
import com.dortatra.ricevpn.databinding.DialogRemoveFavoriteBinding
import com.dortatra.ricevpn.databinding.FragmentTabStaticIpBinding
import com.dortatra.ricevpn.presentations.ActivityCallbacks
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.SelectServerAction
import com.dortatra.ricevpn.presentations.main.adapter.LocationsAdapter
import com.dortatra.ricevpn.presentations.main.dialog.LocationScrollListener
import com.dortatra.ricevpn.presentations.main.dialog.SearchActionListener
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.dortatra.ricevpn.utils.dialogHorizontalMargin
import com.dortatra.ricevpn.core.util.ProFeatureGate
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class TabStaticIpFragment : BaseViewModelFragment<FragmentTabStaticIpBinding, TabStaticIpViewModel>(
    FragmentTabStaticIpBinding::inflate
) {

    /**
     * Scoped to main_nav_graph, so this instance is shared with the other destinations of that
     * graph, unlike tabViewModel, which belongs to this fragment alone.
     */
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)
    override val tabViewModel: TabStaticIpViewModel by viewModels()
    /**
     * Hands tabViewModel to the base class under the BaseViewModel type.
     */
    override val viewModel: BaseViewModel get() = tabViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate rather than bindViews, so recreating only the view, as when coming
        // back from the back stack, does not reload the list.
        tabViewModel accept LoadServersAction
    }

    override fun stopRefreshing() {
        super.stopRefreshing()
        // Besides the base behavior, this hides the swipe spinner started by the refresh listener
        // below.
        binding.swipeRefresh.isRefreshing = false
    }

    override fun bindViews(view: View) {
        binding.swipeRefresh.setOnRefreshListener {
            tabViewModel accept LoadServersAction
        }

        binding.btnShowFavorite.setOnClickListener {
            tabViewModel accept ShowFavoritesAction
        }

        binding.editSearch.setOnEditorActionListener(SearchActionListener(this))

        // Setup Static RecyclerView
        val locationListView = binding.rvLocations
        locationListView.addItemDecoration(
            DividerItemDecoration(locationListView.context, DividerItemDecoration.VERTICAL)
        )
        // This adapter must be set before any getLocationsAdapter call below, because that method
        // casts the RecyclerView's adapter and would fail on a missing or different one.
        locationListView.adapter = LocationsAdapter(
            clickListener = ::handleServerClicked,
            addOrRemoveFavoriteAction = ::handleFavoriteClicked
        )

        // Scroll listener for the location list
        locationListView.addOnScrollListener(
            LocationScrollListener(locationListView, this)
        )

        // DATA BINDING: Bind distinct servers from state
        tabViewModel.state.selectDistinct(TabStaticIpUiState::servers)
            .onEach(::bindLocations)
            .launchIn(viewLifecycleScope())

        // SYNC FAVORITE SWITCH: Update the switch from the favorite state
        tabViewModel.state.selectDistinct(TabStaticIpUiState::isFavorite)
            .onEach(binding.switchFavorite::setChecked)
            .launchIn(viewLifecycleScope())

        // Selection highlight sync
        mainViewModel.state
            .onEach {
                // Update adapter selection when the preferred location changes
                val preferred = mainViewModel.state.value.preferredServer
                // Reads the current state value on every emission, not only when the preferred
                // server changes; with no preferred server the selection is set to null.
                getLocationsAdapter().setSelectedId(preferred?.id)
            }
            .launchIn(viewLifecycleScope())

        // Each UpdateItemCommand yields its index, which redraws that single row; the adapter
        // reference is taken once, when this chain is built.
        tabViewModel.scrollEvents
            .filterIsInstanceWithValue(UpdateItemCommand::index)
            .onEach(getLocationsAdapter()::notifyItemChanged)
            .launchIn(viewLifecycleScope())
    }

    fun searchQuery(): String {
        // Trimmed, so a field holding only spaces gives an empty query.
        return binding.editSearch.text.toString().trim()
    }

    fun getLocationsAdapter(): LocationsAdapter {
        return binding.rvLocations.adapter as LocationsAdapter
    }

    private fun bindLocations(list: List<VpnServer>) {
        // Receives only lists that differ from the previous one, because servers is selected with
        // selectDistinct.
        getLocationsAdapter().submitList(list)
    }

    private fun handleServerClicked(server: VpnServer) {
        FragmentHostFinder.findHost(this, this, ActivityCallbacks::class.java)
        mainViewModel dispatch SelectServerAction(server)
    }

    private fun handleFavoriteClicked(server: VpnServer) {
        // Without pro access no dialog opens; the user is sent to the expert dialog instead.
        if (ProFeatureGate.isProUnlocked()) {
            if (server.isFavorited()) {
                // The dialog stays open until the confirm callback dismisses it, and the remove
                // action is sent only after that confirmation.
                showRemoveFavorite(requireContext()) {
                    it.dismiss()
                    tabViewModel accept RemoveFavoriteAction(server)
                }
            } else {
                showAddFavoriteDialog(requireContext()) {
                    it.dismiss()
                    tabViewModel accept AddFavoriteAction(server)
                }
            }
        } else {
            findNavController().navigate(R.id.action_to_expertDialogFragment)
        }
    }
}

// Asks for confirmation before removing a server from the favorites
private fun showRemoveFavorite(context: Context, onCallback: (Dialog) -> Unit) {
    val dialog = Dialog(context)
    val binding = DialogRemoveFavoriteBinding.inflate(dialog.layoutInflater)
    // Must come before setContentView, since Android rejects window feature requests once content
    // has been added.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(binding.root)
    dialog.setCancelable(true)
    // The window can be null; in that case the animation, background and width are skipped and the
    // dialog keeps its defaults.
    dialog.window?.let { window ->
        val widthPixels = context.resources.displayMetrics.widthPixels
        window.attributes?.windowAnimations = R.style.DialogAnimation
        window.setBackgroundDrawableResource(R.drawable.background_dialog)
        // The width is the screen width minus the margin: for example, 1080 px with a 96 px margin
        // gives 984 px, and the height wraps the content.
        window.setLayout(widthPixels - dialogHorizontalMargin(context), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    binding.btnCancel.setOnClickListener { dialog.dismiss() }
    // The confirm button only invokes the callback, which leaves dismissal and the actual change
    // to the caller.
    binding.btnDelete.setOnClickListener { onCallback(dialog) }
    dialog.show()
}

// Asks for confirmation before adding a server to the favorites
private fun showAddFavoriteDialog(context: Context, onCallback: (Dialog) -> Unit) {
    val dialog = Dialog(context)
    val binding = DialogAddFavoriteBinding.inflate(dialog.layoutInflater)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(binding.root)
    dialog.setCancelable(true)
    dialog.window?.let { window ->
        val widthPixels = context.resources.displayMetrics.widthPixels
        window.attributes?.windowAnimations = R.style.DialogAnimation
        window.setBackgroundDrawableResource(R.drawable.background_dialog)
        window.setLayout(widthPixels - dialogHorizontalMargin(context), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    binding.btnCancel.setOnClickListener { dialog.dismiss() }
    // In this layout the confirm button is also named btnDelete; here it adds the favorite through
    // the callback.
    binding.btnDelete.setOnClickListener { onCallback(dialog) }
    dialog.show()
}
