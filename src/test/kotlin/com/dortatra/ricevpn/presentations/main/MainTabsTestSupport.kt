package com.dortatra.ricevpn.presentations.main

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.model.ProtocolEnum
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.databinding.FragmentHomeBinding
import com.dortatra.ricevpn.presentations.MainActivity
import com.dortatra.ricevpn.presentations.main.tab.HomeFragment
import com.dortatra.ricevpn.presentations.settings.LanguageActivity
import com.dortatra.ricevpn.presentations.settings.LanguageFragment
import com.dortatra.ricevpn.stub.RestServerStub
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Runs the main looper, its clock 50 ms on each turn, while the app's work off the main thread goes on. */
fun waitFor(what: String = "the condition", condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** The language screen after its row [row] is picked and Next is tapped. */
fun LanguageActivity.pickLanguage(row: Int): LanguageFragment {
    val screen = supportFragmentManager.fragments.filterIsInstance<LanguageFragment>().single()
    val list = screen.requireView().requireViewById<RecyclerView>(R.id.rv_language)
    list.measure(0, 0); list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    screen.requireView().requireViewById<View>(R.id.btn_next).performClick()
    return screen
}

/**
 * Runs [block] off the main thread while the main looper turns: the store runs the writes of
 * main-thread callers there, so a blocked main thread would stall it.
 */
fun <T> awaitOffMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor("the call off the main thread") { job.isCompleted }
    return runBlocking { job.await() }
}

/** The first fragment of [type] anywhere under this manager. */
fun <T> FragmentManager.find(type: Class<T>): T? = fragments.firstNotNullOfOrNull {
    if (type.isInstance(it)) type.cast(it) else it.childFragmentManager.find(type)
}

/** MainActivity holding the app's main_nav_graph, whose main screen is [screen] here, up on its view. */
fun <T : Fragment> hostInMainGraph(screen: Class<T>): Pair<NavHostFragment, T> {
    RestServerStub.startShared()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = NavHostFragment()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
    val nav = host.navController
    nav.graph = nav.navInflater.inflate(R.navigation.main_nav_graph).apply {
        addDestination(FragmentNavigator.Destination(nav.navigatorProvider.getNavigator(FragmentNavigator::class.java))
            .apply { id = R.id.mainFragment; className = screen.name })
    }
    var fragment: T? = null
    waitFor(screen.simpleName) { host.childFragmentManager.find(screen).also { fragment = it }?.view != null }
    return host to fragment!!
}

/** The graph's MainViewModel once it has loaded the user (and its token), as the main screen has it do. */
fun NavHostFragment.loadUser(): MainViewModel {
    val main = ViewModelProvider(navController.getBackStackEntry(R.id.main_nav_graph))[MainViewModel::class.java]
    main.sendCommand(MainUiCommand.RetrieveUserInfoCommand)
    waitFor("the user") { main.uiState.value.userInfo != null }
    return main
}

/** MainActivity's Home tab after Connect has connected (VPN consent held), with [protocol] stored unless null. */
fun connectedHome(protocol: ProtocolEnum?): HomeFragment {
    RestServerStub.startShared()
    ShadowVpnService.setPrepareResult(null)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val home = activity.supportFragmentManager.find(HomeFragment::class.java)!!
    if (protocol != null) {
        awaitOffMain { home.storeManager.save(PreferenceKeys.protocol, protocol.ordinal) }
    }
    waitFor("the user") { home.viewModel.uiState.value.userInfo != null }
    val connect = (home.binding as FragmentHomeBinding).btnConnect
    connect.performClick()
    waitFor("connected") { connect.text.toString() == "Disconnect" }
    return home
}
