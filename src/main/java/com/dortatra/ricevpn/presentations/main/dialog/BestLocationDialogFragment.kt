/*
 * Shows a searchable, paged list of VPN server locations, filtered by a BestEnum category and an
 * optional tag taken from the navigation arguments. The filter goes to the locations view model
 * once in onCreate. setupView then wires the toolbar, pull-to-refresh, the search field and the
 * list, which is fed by the sections selected from the view model's state flow. Scrolling near the
 * end loads more servers, and tapping a server hands it to the shared main view model and returns
 * to the main screen.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.extension.select
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.UISection
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.databinding.DialogFragmentBestLocationBinding
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.SelectServerAction
import com.dortatra.ricevpn.presentations.main.adapter.ExpandableLocationsAdapter
import com.dortatra.ricevpn.presentations.main.tab.location.LocationFilter
import com.dortatra.ricevpn.presentations.main.tab.location.LocationsUiState
import com.dortatra.ricevpn.presentations.main.tab.location.TabLocationsViewModel
import dagger.hilt.android.AndroidEntryPoint
import com.dortatra.ricevpn.data.event.AppEvents
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class BestLocationDialogFragment :
    BaseFragment<DialogFragmentBestLocationBinding>(DialogFragmentBestLocationBinding::inflate) {

    @Inject
    lateinit var appEvents: AppEvents

    /**
     * Scoped to main_nav_graph, so the selected server reaches the view model shared across that
     * graph, unlike locationsViewModel, which belongs to this fragment alone.
     */
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)
    private val locationsViewModel: TabLocationsViewModel by viewModels()
    override val viewModel: TabLocationsViewModel
        get() = locationsViewModel

    private val navArgs: BestLocationArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tag = navArgs.tag
        // bestIndex indexes BestEnum.entries directly, so an index outside the enum's range throws
        // here and again when the toolbar title is set.
        val filter = LocationFilter(BestEnum.entries[navArgs.bestIndex].name, tagId = tag?.id)
        // onCreate runs once per fragment instance, so the filter is not sent again when only the
        // view is recreated.
        viewModel.accept(filter)
    }

    override fun hideLoading() {
        super.hideLoading()
        // Stops the spinner started by the pull-to-refresh listener once loading ends.
        binding.swipeRefresh.isRefreshing = false
    }

    override fun setupView(view: View) {
        binding.toolbar.apply {
            val tag = navArgs.tag
            if (tag != null) {
                // A tag whose name is null gets an empty title.
                setTitleToolbar(tag.name.orEmpty())
            } else {
                setTitleToolbar(BestEnum.entries[navArgs.bestIndex].titleRes)
            }
            setOnLeftButtonClick { findNavController().popBackStack() }
        }

        binding.swipeRefresh.setOnRefreshListener {
            viewModel.refresh()
        }

        binding.editSearch.setOnEditorActionListener { _, actionId, _ ->
            val search = actionId == EditorInfo.IME_ACTION_SEARCH
            if (search) {
                hideKeyboard()
            }
            // Returning true only for the search action consumes it; other editor actions keep
            // their default handling.
            search
        }

        val adapter = ExpandableLocationsAdapter(viewLifecycleOwner.lifecycle, appEvents, ::handleServerClicked)
        binding.rvLocations.apply {
            addItemDecoration(
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
                    .apply {
                        // If the drawable is not found, the decoration keeps its default divider.
                        ContextCompat.getDrawable(context, R.drawable.divider_vertical_8)
                            ?.let { setDrawable(it) }
                    }
            )

            this.adapter = adapter

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    (recyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                        if (dy > 0) {
                            val totalItemCount = layoutManager.itemCount
                            val lastVisible = layoutManager.findLastVisibleItemPosition()

                            // Prefetches within three items of the end: with 20 items, loading
                            // starts once position 17 is visible. The isLoading check stops
                            // repeated scroll events from starting a second request while one is
                            // running.
                            if (!viewModel.isLoading.value && lastVisible >= totalItemCount - 3) {
                                viewModel.getServers()
                            }
                        }
                    }
                }
            })
        }

        // Only changes to the sections part of the state reach bindSections, and collection is
        // tied to viewScope.
        viewModel.stateFlow.select(LocationsUiState::sections)
            .onEach(::bindSections)
            .launchIn(viewScope)
    }

    /**
     * The cast relies on the adapter assigned in setupView.
     */
    private fun bindSections(sections: List<UISection>) {
        (binding.rvLocations.adapter as ExpandableLocationsAdapter).submitList(sections)
    }

    /**
     * Surrounding spaces are dropped, so " Tokyo " becomes "Tokyo".
     */
    fun searchQuery() = binding.editSearch.text.toString().trim()

    private fun handleServerClicked(server: VpnServer) {
        mainViewModel.accept(SelectServerAction(server))
        findNavController().run {
            // inclusive = false pops everything above mainFragment but keeps mainFragment itself
            // on the stack.
            popBackStack(R.id.mainFragment, false)
        }
    }

    companion object{
        const val DEFAULT_INDEX = 0
    }
}
