package com.dortatra.ricevpn.presentations.main

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.presentations.MainActivity
import com.dortatra.ricevpn.presentations.main.tab.DetailFragment
import com.dortatra.ricevpn.stub.RestServerStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailTabTest {
    @Test
    fun detailTabShowsTheIpLookupAndRefreshLooksAgain() {
        RestServerStub.startShared()
        // The tab in a main_nav_graph of its own, so that it finds the graph's MainViewModel.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        val nav = host.navController
        nav.graph = NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            id = R.id.main_nav_graph
            addDestination(FragmentNavigator.Destination(nav.navigatorProvider.getNavigator(FragmentNavigator::class.java))
                .apply { id = R.id.tab_detail; className = DetailFragment::class.java.name })
            startDestination = R.id.tab_detail
        }
        var detail: DetailFragment? = null
        waitFor("the tab") { host.childFragmentManager.find(DetailFragment::class.java).also { detail = it }?.view != null }
        // With no user yet the server refuses the tab's first lookup: the fields stay as they were.
        Thread.sleep(1000)
        waitFor("the refused lookup") { true }
        val b = detail!!.binding
        assertEquals("", b.viewIp.value.text.toString())
        val main = ViewModelProvider(nav.getBackStackEntry(R.id.main_nav_graph))[MainViewModel::class.java]
        main.sendCommand(MainUiCommand.RetrieveUserInfoCommand) // as the main screen does: the user and its token
        waitFor("the user") { main.uiState.value.userInfo != null }
        b.btnRefresh.performClick()
        waitFor("the lookup") { b.viewIp.value.text.toString() == "127.0.0.1" }
        // Not connected: the stand-in looks up the caller's own address (its data file's loopback entry).
        assertEquals(
            listOf("Public IP", "Loopback (LO)", "Loopback (ZZ)", "0.0", "0.0", "localhost", "", "UTC"),
            listOf(b.viewIp.label, b.viewRegion.value, b.viewCountry.value, b.viewLatitude.value, b.viewLongitude.value,
                b.viewHostname.value, b.viewPostal.value, b.viewTimeZone.value).map { it.text.toString() }
        )
    }
}
