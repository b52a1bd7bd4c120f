/*
 * Shows a searchable, paged list of server locations together with three "best" preset cards, and
 * passes the user's picks on to the shared main view model. Search text, pull-to-refresh and
 * scrolling to the bottom become LocationFilter or getServers calls on TabLocationsViewModel. Its
 * state flow fills ExpandableLocationsAdapter. The main view model's uiState decides which server
 * row and which preset card are highlighted. setupViews must install the adapter before bindState
 * runs, because bindState casts the RecyclerView's adapter. Colours are resolved lazily from the
 * context, so they are first read only once the fragment is attached.
 */
package com.dortatra.ricevpn.presentations.main.tab.location

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseTabFragment
import com.dortatra.ricevpn.core.extension.FragmentHostFinder
import com.dortatra.ricevpn.core.extension.distinctFromLast
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.presentations.ActivityCallbacks
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.SelectBestAction
import com.dortatra.ricevpn.presentations.main.SelectServerAction
import com.dortatra.ricevpn.presentations.main.adapter.ExpandableLocationsAdapter
import dagger.hilt.android.AndroidEntryPoint
import com.dortatra.ricevpn.databinding.FragmentTabLocationsBinding
import com.dortatra.ricevpn.data.event.AppEvents
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class TabLocationsFragment : BaseTabFragment<FragmentTabLocationsBinding, TabLocationsViewModel>(FragmentTabLocationsBinding::inflate) {

    /**
     * Hilt fills this field during attach. It is read in setupViews to build the adapter, so
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appEvents: AppEvents

    /**
     * Scoped to the main_nav_graph back-stack entry, so every fragment in that graph shares this
     * selection state, while viewModel below belongs to this fragment alone.
     */
    override val mainViewModel by hiltNavGraphViewModels<MainViewModel>(R.id.main_nav_graph)
    override val viewModel by viewModels<TabLocationsViewModel>()

    /**
     * Reads the text field on every access and trims it, so "  berlin " becomes "berlin" and a
     * blank field gives an empty string rather than null. It needs a live view binding.
     */
    private val searchQuery: String get() = binding.editSearch.text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so it cannot read searchQuery and sends a null query for
        // the first load.
        viewModel.accept(LocationFilter(gatewayFilter = null, searchQuery = null))
    }

    override fun setupViews(view: View) {
        binding.swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh resends the filter with the current search text, so pulling to refresh
                // keeps the search. The spinner is cleared in onLoadComplete.
                viewModel.accept(LocationFilter(gatewayFilter = null, searchQuery = searchQuery))
            }
        })

        binding.scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // scrollY > oldScrollY limits this to downward movement, and canScrollVertically(1)
            // being false means the bottom has been reached.
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // At the bottom, the next page is asked for, unless one is loading.
                if (scrollY > oldScrollY && !v.canScrollVertically(1) && !viewModel.isLoading.value) viewModel.getServers()
            }
        })

        binding.editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is consumed by returning true. Any other
                // action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.accept(LocationFilter(gatewayFilter = null, searchQuery = searchQuery))
                    return true
                }
                return false
            }
        })

        binding.rvLocations.apply {
            addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
            
            // The adapter is given the view lifecycle, not the fragment's, so it follows the view.
            // Row clicks go to handleServerClicked.
            this@apply.adapter = ExpandableLocationsAdapter(viewLifecycleOwner.lifecycle, appEvents, ::handleServerClicked)
        }

        binding.bestConnection.label.setText(BestEnum.Connection.titleRes)
        binding.bestGaming.label.setText(BestEnum.Gaming.titleRes)
        binding.bestStreaming.label.setText(BestEnum.Streaming.titleRes)
        binding.bestConnection.btnBest.setOnClickListener {
            updateBestSelection(BestEnum.Connection)
            mainViewModel.accept(SelectBestAction(BestEnum.Connection))
        }
        binding.bestConnection.btnMore.setOnClickListener {
            updateBestSelection(BestEnum.Connection)
        }
        binding.bestGaming.btnBest.setOnClickListener {
            updateBestSelection(BestEnum.Gaming)
            mainViewModel.accept(SelectBestAction(BestEnum.Gaming))
        }
        binding.bestGaming.btnMore.setOnClickListener {
            updateBestSelection(BestEnum.Gaming)
        }
        binding.bestStreaming.apply {
            // This colour is overwritten at once by updateBestSelection below, which restyles all
            // three cards.
            root.setCardBackgroundColor(ContextCompat.getColor(root.context, R.color.brand_secondary))
            btnBest.setOnClickListener {
            updateBestSelection(BestEnum.Streaming)
            mainViewModel.accept(SelectBestAction(BestEnum.Streaming))
        }
            btnMore.setOnClickListener {
            updateBestSelection(BestEnum.Streaming)
        }
        }
        // Applies the current selection straight from the state value, so the cards are correct
        // before the flow collected in bindState emits.
        updateBestSelection(mainViewModel.uiState.value.selectedBest)
        bindState()
    }

    private fun handleServerClicked(server: VpnServer) {
        FragmentHostFinder.findHost(this, this, ActivityCallbacks::class.java)
        // The selection is only sent to the main view model. The row highlight changes later, when
        // uiState emits and bindState reacts.
        mainViewModel.accept(SelectServerAction(server = server))
    }

    /**
     * Exactly one imgRight is checked, the one matching best. With Undefine none of the three is
     * checked.
     */
    private fun updateBestSelection(best: BestEnum) {
        binding.bestConnection.apply {
            imgRight.isChecked = best == BestEnum.Connection
        }
        binding.bestGaming.apply {
            imgRight.isChecked = best == BestEnum.Gaming
        }
        binding.bestStreaming.apply {
            imgRight.isChecked = best == BestEnum.Streaming
        }

        // update brand color
        when (best) {
            // Each branch restyles all three cards, so no styling from the previous selection is
            // left behind. For Gaming, only the gaming card gets brandColor, the brand text colour
            // and the selected icon, and the other two get the plain background, secondary text
            // and normal icons.
            BestEnum.Connection -> {
                binding.bestConnection.root.setCardBackgroundColor(brandColor)
                binding.bestConnection.label.setTextColor(textBrandSecondColor)
                binding.bestConnection.imgLeft.setImageResource(R.drawable.ic_best_connection_selected)
                binding.bestGaming.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestGaming.label.setTextColor(textSecondColor)
                binding.bestGaming.imgLeft.setImageResource(R.drawable.ic_best_gaming)
                binding.bestStreaming.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestStreaming.label.setTextColor(textSecondColor)
                binding.bestStreaming.imgLeft.setImageResource(R.drawable.ic_best_streaming)
            }

            BestEnum.Gaming -> {
                binding.bestConnection.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestConnection.label.setTextColor(textSecondColor)
                binding.bestConnection.imgLeft.setImageResource(R.drawable.ic_best_connection)
                binding.bestGaming.root.setCardBackgroundColor(brandColor)
                binding.bestGaming.label.setTextColor(textBrandSecondColor)
                binding.bestGaming.imgLeft.setImageResource(R.drawable.ic_best_gaming_selected)
                binding.bestStreaming.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestStreaming.label.setTextColor(textSecondColor)
                binding.bestStreaming.imgLeft.setImageResource(R.drawable.ic_best_streaming)
            }

            BestEnum.Streaming -> {
                binding.bestConnection.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestConnection.label.setTextColor(textSecondColor)
                binding.bestConnection.imgLeft.setImageResource(R.drawable.ic_best_connection)
                binding.bestGaming.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestGaming.label.setTextColor(textSecondColor)
                binding.bestGaming.imgLeft.setImageResource(R.drawable.ic_best_gaming)
                binding.bestStreaming.root.setCardBackgroundColor(brandColor)
                binding.bestStreaming.label.setTextColor(textBrandSecondColor)
                binding.bestStreaming.imgLeft.setImageResource(R.drawable.ic_best_streaming_selected)
            }

            // No preset is chosen, so all three cards take the plain style.
            BestEnum.Undefine -> {
                binding.bestConnection.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestConnection.label.setTextColor(textSecondColor)
                binding.bestConnection.imgLeft.setImageResource(R.drawable.ic_best_connection)
                binding.bestGaming.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestGaming.label.setTextColor(textSecondColor)
                binding.bestGaming.imgLeft.setImageResource(R.drawable.ic_best_gaming)
                binding.bestStreaming.root.setCardBackgroundColor(backgroundItemColor)
                binding.bestStreaming.label.setTextColor(textSecondColor)
                binding.bestStreaming.imgLeft.setImageResource(R.drawable.ic_best_streaming)
            }
        }
    }

    private fun bindState() {
        // The cast only works because setupViews has already set an ExpandableLocationsAdapter on
        // the list.
        val adapter = binding.rvLocations.adapter as ExpandableLocationsAdapter
        // The state flow goes through distinctFromLast keyed on sections, then into submitList.
        // Collection runs in viewScope.
        viewModel.stateFlow
            .distinctFromLast(LocationsUiState::sections)
            .onEach(adapter::submitList)
            .launchIn(viewScope)

        mainViewModel.uiState
            .onEach {
                // When no server is selected, selectedServer is null, so selectedId is null as
                // well.
                val selectedBest = mainViewModel.uiState.value.selectedBest
                val selectedId: String? = mainViewModel.uiState.value.selectedServer?.id
                val locationsAdapter = binding.rvLocations.adapter as ExpandableLocationsAdapter
                locationsAdapter.selectedId = selectedId
                // selectedPosition is taken from the adapter after the new selectedId is set.
                // RecyclerView.NO_POSITION (-1) means no row is marked, so nothing is refreshed.
                val previousSelected = locationsAdapter.selectedPosition
                if (previousSelected != RecyclerView.NO_POSITION) {
                    // Passing a payload lets the adapter update just the selection state of that
                    // row instead of rebinding it fully.
                    locationsAdapter.notifyItemChanged(previousSelected, "PAYLOAD_SECTION_SELECTED")
                }
                // The preset cards are restyled on every uiState emission, so a choice made
                // elsewhere in the nav graph shows up here too.
                updateBestSelection(selectedBest)
            }
            .launchIn(viewScope)
    }

    override fun onLoadComplete() {
        super.onLoadComplete()
        // The refresh spinner stops whenever a load finishes, whether a swipe or a scroll to the
        // bottom started it.
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Each colour is read once, on first use in updateBestSelection after attach, and then cached
     * for the life of this fragment instance.
     */
    private val brandColor by lazy { ContextCompat.getColor(requireContext(), R.color.brand_secondary) }
    private val backgroundItemColor by lazy { ContextCompat.getColor(requireContext(), R.color.color_background_item) }
    private val textSecondColor by lazy { ContextCompat.getColor(requireContext(), R.color.color_text_secondary) }
    private val textBrandSecondColor by lazy { ContextCompat.getColor(requireContext(), R.color.color_text_brand_secondary) }

    companion object {
        private const val DEFAULT_INDEX: Int = 0
    }
}
