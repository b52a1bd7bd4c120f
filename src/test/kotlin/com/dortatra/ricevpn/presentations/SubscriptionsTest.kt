/*
 * Tests the Expert tab's plan list, the billing launch, purchase registration, and the expert and
 * promotion dialogs. The MainActivity is built by expertTab() on an h1000dp screen, tall enough to
 * lay out all three plan rows. Each test gets its own RestServerStub from startServer(). reset()
 * stops it, points NetworkModule's base URL property back at the shared server and clears
 * ProFeatureGate.premium, so premium state from a purchase does not carry into the next test. The
 * static launchedFlows() and completePurchase() on BillingClient drive the store side, and waitFor
 * polls until the UI, the destination or the view-model state catches up.
 */
package com.dortatra.ricevpn.presentations

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.di.NetworkModule
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.presentations.main.MainFragment
import com.dortatra.ricevpn.presentations.main.waitFor
import com.dortatra.ricevpn.presentations.main.tab.ExpertFragment
import com.dortatra.ricevpn.stub.RestServerStub
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The plans, the billing flow and the purchase path, from the main screen with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SubscriptionsTest {
    /**
     * Assigned by expertTab(), so host(), main(), destination() and top() can only be used after
     * it.
     */
    private lateinit var activity: MainActivity

    private lateinit var server: RestServerStub

    /** A server of its own, as purchases make its user premium for good. */
    @Before
    fun startServer() {
        server = RestServerStub().start()
    }

    @After
    fun reset() {
        server.stop()
        // Restores the base URL property to the shared server, so tests that use startShared()
        // afterwards reach a running server.
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, RestServerStub.startShared().baseUrl)
        // ProFeatureGate.premium is static; clearing it keeps a purchase made here from unlocking
        // features in a later test.
        ProFeatureGate.premium = false
    }

    /**
     * With the default of 0 ms only the tasks already due run; a larger value also moves the fake
     * clock forward.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun host() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_main) as NavHostFragment

    private fun destination() = host().navController.currentDestination!!.id

    /**
     * single() throws unless exactly one MainFragment is among the host's children.
     */
    private fun main() = host().childFragmentManager.fragments.filterIsInstance<MainFragment>().single()

    /**
     * The host's most recently added child, which is the screen or dialog on top; its view is null
     * until created.
     */
    private fun top() = host().childFragmentManager.fragments.last().view

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * A digit view holds two TextViews, tv1 and tv2, read together as a two-character string: for
     * example 0 and 7 give 07.
     */
    private fun View.digits(id: Int) = requireViewById<View>(id).let { it.text(R.id.tv1) + it.text(R.id.tv2) }

    /**
     * Reads only the attached child views, not the adapter's items, so the rows must already be
     * laid out.
     */
    private fun View.rows(): List<View> = requireViewById<RecyclerView>(R.id.rv_subscription).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * True only when exactly three rows are laid out and every one shows a price, that is, once
     * the store's prices reach the list.
     */
    private fun View.pricedRows() = rows().size == 3 && rows().all { it.text(R.id.tv_price).isNotEmpty() }

    /** Opens the main screen on the Expert tab once its plans and the store's prices are shown. */
    private fun expertTab(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Selecting the Expert item of the bottom navigation switches the main fragment's tab.
        activity.requireViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.tab_expert
        var root: View? = null
        // root is reread on each poll because the ExpertFragment's view may not exist yet. The
        // wait ends once the view model has a user and either the priced plans or, for a premium
        // user, the congratulation label is shown.
        waitFor("plans with prices") {
            root = main().childFragmentManager.fragments.filterIsInstance<ExpertFragment>().single().view
            main().viewModel.uiState.value.userInfo != null &&
                (root?.pricedRows() == true || root?.findViewById<View>(R.id.label_congratulation)?.isShown == true)
        }
        return root!!
    }

    @Test
    fun expertTabListsPlansWithTheirLabelAndSubscribeAnswersUnpaid() {
        val root = expertTab()
        val rows = root.rows()
        assertEquals(listOf("Monthly", "Yearly", "6 months"), rows.map { it.text(R.id.tv_name) })
        // The best plan is preselected; its free trial names the button.
        assertTrue(rows[1].isSelected)
        assertEquals("3-day free trial", rows[1].text(R.id.tv_label))
        assertEquals(activity.getString(R.string.start_free_trial_now), root.text(R.id.btn_subscribe))
        // Billing was queried for the plans: the store's prices.
        assertEquals("$39.99", rows[1].text(R.id.tv_price))
        assertEquals("$3.33/month", rows[1].text(R.id.tv_per_month))

        rows[0].performClick()
        idle()
        // Picking Monthly, which has no trial, changes the button text to Subscribe now.
        assertEquals(activity.getString(R.string.subscribe_now), root.text(R.id.btn_subscribe))
        root.requireViewById<View>(R.id.btn_subscribe).performClick()
        // launchedFlows records the product id of each launched flow; Monthly was picked, so its
        // id is last.
        assertEquals("ricevpn.premium.month", BillingClient.launchedFlows().last())
        // A second of looper time lets any purchase handling run; there is none, because no
        // purchase was completed.
        idle(1000)
        // Unpaid: nothing is registered and the main screen stays.
        assertEquals(R.id.mainFragment, destination())
        assertTrue(root.rows().size == 3)
    }

    @Test
    fun aPurchaseIsSentToTheServerMakesTheUserPremiumAndShowsPaymentSuccess() {
        expertTab().requireViewById<View>(R.id.btn_subscribe).performClick()
        // The yearly plan is preselected, so its flow is the one the click launched.
        BillingClient.completePurchase("ricevpn.premium.yearly")!!
        waitFor("payment success") { destination() == R.id.paymentSuccessFragment }
        // The success screen's back button returns to the main fragment.
        top()!!.requireViewById<View>(R.id.btn_back).performClick()
        idle()
        assertEquals(R.id.mainFragment, destination())
        // the same user, now premium, reaches the open main screen's state
        waitFor("premium in the main screen's state") { main().viewModel.uiState.value.userInfo!!.isPremium }

        // The server registered it: the user is premium and the Expert tab offers no plans.
        val again = expertTab()
        // The gate unlocks once the premium user has loaded in the new activity.
        waitFor("premium user") { ProFeatureGate.isUnlocked() }
        assertTrue(again.requireViewById<View>(R.id.label_congratulation).isShown)
        assertFalse(again.requireViewById<View>(R.id.rv_subscription).isShown)
    }

    @Test
    fun expertAndPromotionDialogsOfferTheirPlansAndThePromotionCountsDown() {
        expertTab()
        // Opens the expert dialog through its graph action from the main screen.
        host().navController.navigate(R.id.action_to_expertDialogFragment)
        waitFor("expert dialog plans") { destination() == R.id.expertDialogFragment && top()?.pricedRows() == true }
        top()!!.requireViewById<View>(R.id.btn_subscribe).performClick()
        // The dialog's subscribe button launches the yearly product.
        assertEquals("ricevpn.premium.yearly", BillingClient.launchedFlows().last())
        top()!!.requireViewById<View>(R.id.btn_close).performClick()
        idle()

        // The promotion card opens the promotion dialog: its price and the time left.
        main().requireView().requireViewById<View>(R.id.view_count_down).performClick()
        // The promotion dialog counts only once navigation is done and its price is bound, here
        // $19.99.
        waitFor("promotion price") { destination() == R.id.promotionDialogFragment && top()?.text(R.id.tv_price) == "$19.99" }
        val dialog = top()!!
        // Whole days left until a fixed end time in epoch seconds: the seconds remaining divided
        // by 86400, rounded down.
        val days = (4102358400L - System.currentTimeMillis() / 1000) / 86400 // to 2099-12-31
        // days / 10 followed by days % 10 pads to at least two digits: 7 days gives 07, and 123
        // gives 12 then 3, or 123.
        assertEquals("${days / 10}${days % 10}", dialog.digits(R.id.view_days))
        val seconds = dialog.digits(R.id.view_seconds)
        // Sleeping over a second moves the wall clock the countdown reads, and a second of looper
        // time lets its tick redraw, so the seconds digits must change.
        Thread.sleep(1100)
        idle(1000)
        assertNotEquals(seconds, dialog.digits(R.id.view_seconds))

        // Its purchase is registered like the tab's.
        dialog.requireViewById<View>(R.id.btn_subscribe).performClick()
        // The promotion launches its own product id, separate from the regular yearly one.
        assertEquals("ricevpn.promo.yearly", BillingClient.launchedFlows().last())
        BillingClient.completePurchase("ricevpn.promo.yearly")!!
        waitFor("payment success") { destination() == R.id.paymentSuccessFragment }
    }
}
