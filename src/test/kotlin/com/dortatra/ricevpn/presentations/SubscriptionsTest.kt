package com.dortatra.ricevpn.presentations

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.di.NetworkModule
import com.dortatra.ricevpn.presentations.main.MainUiCommand
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.PaymentResultEvent
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.presentations.main.tab.ExpertFragment
import com.dortatra.ricevpn.stub.RestServerStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The plans, the billing flow and the purchase path with the stand-ins. The main screen that
 * hosts the Expert tab is not in the build yet: the test hosts main_nav_graph and the tab itself
 * and asks for the packages as the main screen does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SubscriptionsTest {
    private lateinit var host: NavHostFragment
    private lateinit var tab: ExpertFragment

    private lateinit var server: RestServerStub

    /** A server of its own, as purchases make its user premium for good. */
    @Before
    fun startServer() {
        server = RestServerStub().start()
    }

    @After
    fun stopServer() {
        server.stop()
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, RestServerStub.startShared().baseUrl)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            idle(50)
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private val nav: NavController get() = host.navController

    private fun top() = host.childFragmentManager.fragments.last().view

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun View.digits(id: Int) = requireViewById<View>(id).let { it.text(R.id.tv1) + it.text(R.id.tv2) }

    private fun View.rows(): List<View> = requireViewById<RecyclerView>(R.id.rv_subscription).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.pricedRows() = rows().size == 3 && rows().all { it.text(R.id.tv_price).isNotEmpty() }

    /** The Expert tab in main_nav_graph, once its plans and the store's prices are shown. */
    private fun expertTab(): View {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        nav.graph = nav.navInflater.inflate(R.navigation.main_nav_graph).apply { startDestination = R.id.paymentSuccessFragment }
        idle()
        tab = ExpertFragment()
        host.childFragmentManager.beginTransaction().add(host.id, tab).commitNow()
        (tab.viewModel as MainViewModel).sendCommand(MainUiCommand.RetrieveUserInfoCommand)
        waitFor("plans with prices") { tab.requireView().pricedRows() && (tab.viewModel as MainViewModel).uiState.value.userInfo != null }
        return tab.requireView()
    }

    @Test
    fun expertTabListsPlansWithTheirLabelAndSubscribeAnswersUnpaid() {
        val root = expertTab()
        val rows = root.rows()
        assertEquals(listOf("Monthly", "Yearly", "6 months"), rows.map { it.text(R.id.tv_name) })
        // The best plan is preselected; its free trial names the button.
        assertTrue(rows[1].isSelected)
        assertEquals("3-day free trial", rows[1].text(R.id.tv_label))
        assertEquals(root.context.getString(R.string.start_free_trial_now), root.text(R.id.btn_subscribe))
        // Billing was queried for the plans: the store's prices.
        assertEquals("$39.99", rows[1].text(R.id.tv_price))
        assertEquals("$3.33/month", rows[1].text(R.id.tv_per_month))

        rows[0].performClick()
        idle()
        assertEquals(root.context.getString(R.string.subscribe_now), root.text(R.id.btn_subscribe))
        root.requireViewById<View>(R.id.btn_subscribe).performClick()
        assertEquals("ricevpn.premium.month", BillingClient.launchedFlows().last())
        idle(1000)
        // Unpaid: nothing is registered.
        assertTrue(BillingClient.launchedFlows().contains("ricevpn.premium.month"))
        assertEquals(false, (tab.viewModel as MainViewModel).uiState.value.userInfo?.isPremium)
    }

    @Test
    fun aPurchaseIsSentToTheServerMakesTheUserPremiumAndShowsPaymentSuccess() {
        expertTab().requireViewById<View>(R.id.btn_subscribe).performClick()
        BillingClient.completePurchase("ricevpn.premium.yearly")!!
        val viewModel = tab.viewModel as MainViewModel
        waitFor("the registered purchase") { viewModel.uiEvents2.replayCache.lastOrNull() == PaymentResultEvent(true) }
        // The user the server hands back now is premium.
        viewModel.sendCommand(MainUiCommand.RetrieveUserInfoCommand)
        waitFor("premium") { ProFeatureGate.isUnlocked() }
        ProFeatureGate.premium = false
    }

    @Test
    fun expertAndPromotionDialogsOfferTheirPlansAndThePromotionCountsDown() {
        expertTab()
        nav.navigate(R.id.action_to_expertDialogFragment)
        waitFor("expert dialog plans") { top()?.pricedRows() == true }
        top()!!.requireViewById<View>(R.id.btn_subscribe).performClick()
        assertEquals("ricevpn.premium.yearly", BillingClient.launchedFlows().last())
        top()!!.requireViewById<View>(R.id.btn_close).performClick()
        idle()

        nav.navigate(R.id.promotionDialogFragment)
        waitFor("promotion price") { nav.currentDestination!!.id == R.id.promotionDialogFragment && top()?.text(R.id.tv_price) == "$19.99" }
        val dialog = top()!!
        val days = (4102358400L - System.currentTimeMillis() / 1000) / 86400 // to 2099-12-31
        assertEquals("${days / 10}${days % 10}", dialog.digits(R.id.view_days))
        val seconds = dialog.digits(R.id.view_seconds)
        Thread.sleep(1100)
        idle(1000)
        assertNotEquals(seconds, dialog.digits(R.id.view_seconds))

        // Its purchase is registered like the tab's.
        dialog.requireViewById<View>(R.id.btn_subscribe).performClick()
        assertEquals("ricevpn.promo.yearly", BillingClient.launchedFlows().last())
        BillingClient.completePurchase("ricevpn.promo.yearly")!!
        val events = (tab.viewModel as MainViewModel).uiEvents2
        waitFor("the registered purchase") { events.replayCache.lastOrNull() == PaymentResultEvent(true) }
    }
}
