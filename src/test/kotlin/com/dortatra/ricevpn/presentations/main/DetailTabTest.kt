/*
 * Tests the Detail tab's IP lookup fields. hostInMainGraph places the tab in the main graph with
 * no connection, and connectedHome gives a home screen already connected over WireGuard.
 * Unconnected, the expected values are the stub's loopback entry. Connected, they are checked
 * against the server's place in stubs/rest-server-data.json, read by a path relative to the test's
 * working directory.
 */
package com.dortatra.ricevpn.presentations.main

import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.model.ProtocolEnum
import com.dortatra.ricevpn.databinding.FragmentMainBinding
import com.dortatra.ricevpn.presentations.main.tab.DetailFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailTabTest {
    @Test
    fun detailTabShowsTheIpLookupAndRefreshLooksAgain() {
        val (host, detail) = hostInMainGraph(DetailFragment::class.java)
        val b = detail.binding
        // The tab's first lookup may come before any user exists; Refresh looks up again.
        host.loadUser()
        b.btnRefresh.performClick()
        // Waits until the IP field shows the loopback address the lookup returns.
        waitFor("the lookup") { b.viewIp.value.text.toString() == "127.0.0.1" }
        // Not connected: the stand-in looks up the caller's own address (its data file's loopback entry).
        assertEquals(
            listOf("Public IP", "Loopback (LO)", "Loopback (ZZ)", "0.0", "0.0", "localhost", "", "UTC"),
            listOf(b.viewIp.label, b.viewRegion.value, b.viewCountry.value, b.viewLatitude.value, b.viewLongitude.value,
                b.viewHostname.value, b.viewPostal.value, b.viewTimeZone.value).map { it.text.toString() }
        )
    }

    @Test
    fun connectedTheDetailTabShowsTheServersCountry() {
        val home = connectedHome(ProtocolEnum.Wireguard)
        // The connected server's state, country and code give the expected values below.
        val server = home.viewModel.uiState.value.server!!
        val main = home.requireParentFragment() as MainFragment
        (main.binding as FragmentMainBinding).bottomNavView.selectedItemId = R.id.tab_detail
        var detail: DetailFragment? = null
        // Selecting the tab makes the main fragment create the DetailFragment; the wait keeps it
        // once its view exists.
        waitFor("the Detail tab") { main.childFragmentManager.find(DetailFragment::class.java).also { detail = it }?.view != null }
        detail!!.binding.btnRefresh.performClick()
        // The country field shows the name followed by the code in parentheses.
        waitFor("${server.country}") { detail!!.binding.viewCountry.value.text.toString() == "${server.country} (${server.countryCode})" }
        // Region code, coordinates and time zone come from the server's place in the stand-in's data file.
        val place = JsonParser().parse(File("stubs/rest-server-data.json").readText()).asJsonObject
            .getAsJsonObject("places").getAsJsonObject(server.state)
        val b = detail!!.binding
        // Only the first four fields are compared with the file: region as state plus code in
        // parentheses, latitude and longitude as Double strings, and time zone. Hostname and
        // postal only need to be non-empty and must not contain null.
        val shown = listOf(b.viewRegion, b.viewLatitude, b.viewLongitude, b.viewTimeZone, b.viewHostname, b.viewPostal)
            .map { it.value.text.toString() }
        assertEquals(listOf("${server.state} (${place["region"].asString})", "${place["lat"].asDouble}",
            "${place["lon"].asDouble}", place["timezone"].asString), shown.take(4))
        assertTrue(shown.none { it.isEmpty() || it.contains("null") })
    }
}
