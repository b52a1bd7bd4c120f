/*
 * Drives the Locations tab with Robolectric, hosted as the main screen of the app's main
 * navigation graph and fed by the shared REST stub. Each test starts with open(), which hosts the
 * fragment, waits for the user to load and records every command MainViewModel sends into
 * commands. The tests then click, type and scroll on the real views, and poll with waitFor until
 * the child fragments' state flows or the views show the result. Each pick is checked at its end:
 * by an OpenTabEvent in commands, by the server MainViewModel holds, or by the navigator being
 * back on the main screen.
 */
package com.dortatra.ricevpn.presentations.main

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.presentations.main.dialog.BestLocationDialogFragment
import com.dortatra.ricevpn.presentations.main.dialog.TagLocationDialogFragment
import com.dortatra.ricevpn.presentations.main.tab.location.LocationsFragment
import com.dortatra.ricevpn.presentations.main.tab.location.TabLocationsFragment
import com.dortatra.ricevpn.presentations.main.tab.location.TabStaticIpFragment
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationsTabTest {
    /**
     * Filled by the collector that open() starts. JUnit makes a new instance of this class for
     * each test, so each test sees only its own commands.
     */
    private val commands = mutableListOf<UiCommand>()

    /** The Locations tab as the main screen, the user loaded, and the commands MainViewModel sends. */
    private fun open(): Triple<LocationsFragment, MainViewModel, androidx.navigation.NavController> {
        val (host, locations) = hostInMainGraph(LocationsFragment::class.java)
        val main = host.loadUser()
        // The collector runs in the Locations fragment's lifecycleScope, so it stops when that
        // fragment is destroyed.
        main.command.onEach { commands += it }.launchIn(locations.lifecycleScope)
        return Triple(locations, main, host.navController)
    }

    private fun pull(swipe: SwipeRefreshLayout) {
        // The listener is private, so reflection reads it. Calling onRefresh runs the same code a
        // swipe would, but leaves isRefreshing as it was. That is why the first test sets
        // isRefreshing before it pulls.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * A view holder exists only for a row that is laid out. For any other position the !! throws,
     * so callers first wait until the position is present.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun RecyclerView.serverRow(section: Int, i: Int): View {
        row(section).performClick() // opens the section
        // This is a lambda, not a value, so each use finds the nested list that the section's row
        // holds at that moment, after the click has taken effect.
        val servers = { row(section).requireViewById<RecyclerView>(R.id.rv_servers) }
        // The nested list fills only after the section opens, so this polls until row i is laid
        // out.
        waitFor("the section's rows") { servers().findViewHolderForAdapterPosition(i) != null }
        return servers().row(i)
    }

    @Test
    fun serverListGroupsByStatePagesSearchesRefreshesAndItsPickGoesHome() {
        val (locations, main) = open()
        val tab = locations.childFragmentManager.find(TabLocationsFragment::class.java)!!
        val state = tab.viewModel.stateFlow
        waitFor("page 1") { state.value.sections.isNotEmpty() }
        // Checks the grouping: every server sits in the section of its own state.
        assertTrue(state.value.sections.all { s -> s.servers.all { it.state == s.state } })
        // The first page brings 20 servers. Scrolling the scroll view to its content's bottom
        // loads the next page, which adds 4 more for a total of 24.
        assertEquals(20, state.value.sections.sumOf { it.servers.size })
        tab.binding.scrollView.run { scrollTo(0, getChildAt(0).height) }
        waitFor("page 2") { state.value.sections.sumOf { it.servers.size } == 24 }

        tab.binding.editSearch.setText("tokyo")
        tab.binding.editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the search") { state.value.sections.map { it.state } == listOf("Tokyo") }
        // Set by hand because pull() does not set it. The wait below then sees it turn false when
        // the refresh ends, and a single section left shows that the search survived the refresh.
        tab.binding.swipeRefresh.isRefreshing = true
        pull(tab.binding.swipeRefresh) // keeps the search text
        waitFor("the refresh") { !tab.binding.swipeRefresh.isRefreshing && state.value.sections.size == 1 }

        // another user: only the current filter, the search, loads again
        val seen = mutableListOf<List<String>>()
        // Records every section list emitted from here on, so the test can show that no emission
        // brings back the unfiltered list.
        state.onEach { s -> seen += s.sections.map { it.state } }.launchIn(locations.lifecycleScope)
        // MainViewModel keeps its repository private, so reflection reaches it in order to change
        // the user under the view model.
        val users = MainViewModel::class.java.getDeclaredField("userRepository")
            .apply { isAccessible = true }.get(main) as UserRepository
        users.userInfo.value = users.userInfo.value!!.copy(id = "another user")
        // No condition marks the end of a reload, so the looper runs a fixed 40 turns, about a
        // second of real sleep. idle() runs only what is due, without moving the looper's clock.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertTrue("$seen", seen.all { it == listOf("Tokyo") })

        // Section 0 is Tokyo, the only section left, so its first row is Tokyo #1.
        tab.binding.rvLocations.serverRow(0, 0).performClick()
        waitFor("the Home tab") { OpenTabEvent(Tab.Home) in commands }
        assertEquals("Tokyo #1", main.uiState.value.server?.name)
    }

    @Test
    fun thePickedServersRowIsMarkedAndTheMarkMovesWithTheNextPick() {
        val (locations, _) = open()
        val tab = locations.childFragmentManager.find(TabLocationsFragment::class.java)!!
        // Position 4 being laid out means at least five sections are on screen before any rows are
        // read.
        waitFor("page 1") { tab.binding.rvLocations.findViewHolderForAdapterPosition(4) != null }
        val rows = tab.binding.rvLocations
        // Tells whether the first server row of a section shows its check. Only each section's
        // first row is read.
        val marked = { section: Int ->
            rows.row(section).requireViewById<RecyclerView>(R.id.rv_servers).row(0).requireViewById<CompoundButton>(R.id.img_right).isChecked
        }
        rows.serverRow(4, 0).performClick() // Osaka #1
        waitFor("Osaka #1 marked") { marked(4) }
        rows.serverRow(3, 0).performClick() // Tokyo #1
        // After the second pick, the mark must leave Osaka's row and appear on Tokyo's.
        waitFor("Tokyo #1 marked") { marked(3) && !marked(4) }
    }

    @Test
    fun staticIpSegmentFavouritesAddAndRemoveAndAPremiumPickLeadsToExpert() {
        val (locations, main) = open()
        // The segment is switched through MainViewModel, as the main screen's own segment does,
        // not by a swipe on the pager.
        main.sendCommand(MainUiCommand.LocationSegmentCheckedCommand(false)) // the main screen's segment
        waitFor("the Static IP page") { locations.childFragmentManager.find(TabStaticIpFragment::class.java)?.view != null }
        assertEquals(1, locations.binding.viewPager.currentItem)
        val tab = locations.childFragmentManager.find(TabStaticIpFragment::class.java)!!
        val state = tab.tabViewModel.state
        waitFor("the static IPs") { state.value.servers.size == 3 && tab.binding.rvLocations.findViewHolderForAdapterPosition(0) != null }
        // ProFeatureGate.premium is process-wide state. The finally block puts it back so that
        // later tests start with it off.
        ProFeatureGate.premium = true
        try {
            // The first pass adds the first static IP to the favourites and the second removes it.
            // Each pass checks the icon, the favourites list and the return to all static IPs.
            for (add in listOf(true, false)) {
                val server = state.value.servers[0]
                tab.binding.rvLocations.row(0).requireViewById<View>(R.id.btn_favorite).performClick()
                // Adding and removing both go through this dialog, confirmed by its btn_delete
                // button.
                ShadowDialog.getLatestDialog().requireViewById<View>(R.id.btn_delete).performClick()
                waitFor("the favourite") { server.isFavorited() == add }
                val icon = tab.binding.rvLocations.row(0).requireViewById<ImageButton>(R.id.btn_favorite)
                // createdFromResId tells which drawable the button got: ic_favorite_on after
                // adding, ic_favorite_off after removing.
                assertEquals(if (add) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off, shadowOf(icon.drawable).createdFromResId)
                tab.binding.btnShowFavorite.performClick()
                // With the filter on, the list holds just this server after adding and is empty
                // after removing, because listOfNotNull drops the null id.
                waitFor("the favourites") { state.value.isFavorite && state.value.servers.map { it.id } == listOfNotNull(server.id.takeIf { add }) }
                assertEquals(true, tab.binding.switchFavorite.isChecked)
                // A pull clears the favourites filter and brings back all three static IPs. The
                // wait also needs row 0 laid out for the next pass.
                pull(tab.binding.swipeRefresh) // back to the static IPs
                waitFor("the static IPs") { !state.value.isFavorite && state.value.servers.size == 3 && tab.binding.rvLocations.findViewHolderForAdapterPosition(0) != null }
            }
        } finally {
            ProFeatureGate.premium = false
        }
        // Premium is off again here, and a tap on the first static IP must lead to the Expert tab.
        tab.binding.rvLocations.row(0).performClick()
        waitFor("the Expert tab") { OpenTabEvent(Tab.Expert) in commands }
    }

    @Test
    fun aTagOpensItsBestLocationListWhosePickReturnsToTheMainScreen() {
        val (locations, main, nav) = open()
        nav.navigate(R.id.tagLocationDialogFragment)
        var tags: TagLocationDialogFragment? = null
        waitFor("the tags") {
            // The dialog appears after the navigate call, so each poll looks it up again.
            // locations.parentFragmentManager is the nav host's manager, and find searches down
            // into its children.
            tags = locations.parentFragmentManager.find(TagLocationDialogFragment::class.java)
            tags?.binding?.rvTag?.findViewHolderForAdapterPosition(1) != null
        }
        tags!!.binding.rvTag.row(0).performClick() // Netflix
        var best: BestLocationDialogFragment? = null
        waitFor("the tag's list") {
            best = locations.parentFragmentManager.find(BestLocationDialogFragment::class.java)
            best?.view != null && best!!.binding.rvLocations.findViewHolderForAdapterPosition(0) != null
        }
        assertEquals("Netflix", best!!.requireView().requireViewById<TextView>(R.id.tv_toolbar).text.toString())
        assertEquals(12, best!!.viewModel.stateFlow.value.sections.sumOf { it.servers.size })
        // Taken before the pick, so its id can be compared after the dialog is gone.
        val picked = best!!.viewModel.stateFlow.value.sections[0].servers[0]
        best!!.binding.rvLocations.serverRow(0, 0).performClick()
        // The pick closes the dialogs, which leaves the main screen as the current destination.
        waitFor("the main screen") { nav.currentDestination?.id == R.id.mainFragment }
        assertEquals(picked.id, main.uiState.value.server?.id)
    }
}
