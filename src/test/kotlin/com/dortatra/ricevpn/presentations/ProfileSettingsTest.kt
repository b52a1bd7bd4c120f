/*
 * Tests the Profile tab and the settings screens it leads to, inside a Robolectric-built
 * MainActivity backed by the shared stub REST server. open() pushes fragments over the activity's
 * content. openProfile() waits for a loaded user and token, then finds the main screen's
 * NavHostFragment and its ProfileFragment. Each test then clicks views, lets the main looper run,
 * and checks the navigation destination, the started intents or the stored preferences. repo and
 * host are lateinit and only openProfile() sets them, so any test that reads repo, nav or token()
 * must call openProfile() first.
 */
package com.dortatra.ricevpn.presentations

import android.content.Intent
import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.data.repository.UserRepositoryImpl
import com.dortatra.ricevpn.presentations.main.adapter.SettingType
import com.dortatra.ricevpn.presentations.main.tab.GeneralBottomSheetDialog
import com.dortatra.ricevpn.presentations.main.tab.ProfileFragment
import com.dortatra.ricevpn.presentations.settings.DeleteAccountFragment
import com.dortatra.ricevpn.presentations.settings.LanguageActivity
import com.dortatra.ricevpn.presentations.launching.LaunchingActivity
import java.net.HttpURLConnection
import java.net.URL
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.model.SocialEnum
import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.presentations.settings.AboutUsFragment
import com.dortatra.ricevpn.presentations.settings.KillSwitchFragment
import com.dortatra.ricevpn.presentations.settings.SupportChannelsSheet
import com.dortatra.ricevpn.presentations.settings.SupportFragment
import com.dortatra.ricevpn.presentations.settings.ThreatManagerFragment
import com.dortatra.ricevpn.presentations.settings.VpnProtocolFragment
import com.dortatra.ricevpn.stub.RestServerStub
import java.time.Duration
import com.dortatra.ricevpn.presentations.main.awaitOffMain
import com.dortatra.ricevpn.presentations.main.pickLanguage
import com.dortatra.ricevpn.presentations.main.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zendesk.messaging.MessagingActivity
import zendesk.support.request.RequestActivity
import zendesk.support.requestlist.RequestListActivity

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    /**
     * Declared before activity, so the shared server is running before the activity is built;
     * property initializers run in declaration order.
     */
    private val stub = RestServerStub.startShared()
    /**
     * setup() takes the activity through create, start and resume, so its fragments and views
     * exist when a test begins; JUnit makes a new instance, and so a new activity, for each test.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Moves the paused main looper 100 ms ahead in fake time and runs the tasks that fall due in
     * that window; tasks delayed longer stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun <F : Fragment> open(fragment: F): F {
        // The fragment is added over the activity's content, made the primary navigation fragment
        // and put on the back stack.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).setPrimaryNavigationFragment(fragment).addToBackStack(null).commit()
        // Runs the commit at once rather than posting it, so the fragment has its view by the time
        // idle() has run any work it posted.
        activity.supportFragmentManager.executePendingTransactions()
        idle()
        return fragment
    }

    /**
     * Throws if the id is not in this fragment's view; the click's Boolean is returned only after
     * idle() has run the work the click posted.
     */
    private fun Fragment.click(id: Int) = requireView().requireViewById<View>(id).performClick().also { idle() }

    /**
     * Set by openProfile from the repository that SupportFragment holds, cast to the
     * implementation so its preferences can be read.
     */
    private lateinit var repo: UserRepositoryImpl
    private lateinit var host: NavHostFragment
    private val nav: NavController get() = host.navController
    /**
     * runBlocking holds the test thread until the read finishes; the result is empty when no token
     * is stored.
     */
    private fun token() = runBlocking { repo.preferences.read(PreferenceKeys.TOKEN, "") }

    // The Profile tab, a page of the main screen, once the main screen has loaded its user.
    private fun openProfile(): ProfileFragment {
        // A SupportFragment is opened only to reach its userRepos; the cast throws if it is not a
        // UserRepositoryImpl.
        repo = open(SupportFragment()).userRepos as UserRepositoryImpl
        host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_main) as NavHostFragment
        // Polls until the main screen has both a user and a stored token, so later steps do not
        // race its first load.
        waitFor { repo.userInfo.value != null && token().isNotEmpty() }
        // The main host's primary fragment is the main screen, and exactly one of its children
        // must be a ProfileFragment; single() throws on none or on more.
        return host.childFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<ProfileFragment>().single()
    }

    private fun ProfileFragment.row(type: SettingType): View {
        val list = requireView().requireViewById<RecyclerView>(R.id.rv_settings)
        // Measuring the list at 1080 by 9000 px gives it room to bind every row, so a holder
        // exists for each position.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 9000)
        // There is one row per SettingType entry, so a row's adapter position is its enum ordinal;
        // for example, the entry with ordinal 2 sits at position 2.
        assertEquals(SettingType.entries.size, list.adapter!!.itemCount)
        return list.findViewHolderForAdapterPosition(type.ordinal)!!.itemView
    }

    @Test
    fun settingsListShowsEveryRowAndEachDoesWhatTheProfileSays() {
        val profile = openProfile()
        // The Account row's content is expected to read Free for the user loaded from the stub
        // server.
        assertEquals("Free", profile.row(SettingType.Account).requireViewById<TextView>(R.id.tv_content).text)
        val screens = listOf(SettingType.VpnProtocols to R.id.vpnProtocolFragment,
            SettingType.KillSwitch to R.id.killSwitchFragment, SettingType.ThreatManager to R.id.threatManagerFragment)
        // Each of these rows navigates inside the main graph; popping after each check goes back
        // to the Profile tab so the next row can be clicked.
        for ((type, screen) in screens) {
            profile.row(type).performClick()
            idle()
            assertEquals(screen, nav.currentDestination!!.id)
            nav.popBackStack()
            idle()
        }
        // These rows start activities instead of navigating. nextStartedActivity takes each intent
        // off the queue, so sent keeps them in click order: language, share, rate, terms, privacy.
        val sent = listOf(SettingType.Language, SettingType.Share, SettingType.Rate, SettingType.Terms, SettingType.PrivatePolicy)
            .map { profile.row(it).performClick(); shadowOf(activity).nextStartedActivity }
        // The default passed is true, so this only passes if the extra is present and set to
        // false.
        assertEquals(false, sent[0].getBooleanExtra("EXTRA_IS_LAUNCHING", true))
        // Three separate LanguageActivity instances built from the same intent check three ways
        // out: a pick, the toolbar's left button, and the system back.
        val language = Robolectric.buildActivity(LanguageActivity::class.java, sent[0]).setup().get()
        language.pickLanguage(0) // stores the pick and closes the screen
        // Picking index 0 stores English under LANGUAGE_KEY; the wait covers both the store write
        // and the finish.
        waitFor { runBlocking { repo.preferences.read(PreferenceKeys.LANGUAGE_KEY, "") } == "English" && language.isFinishing }
        val again = Robolectric.buildActivity(LanguageActivity::class.java, sent[0]).setup().get()
        again.supportFragmentManager.fragments.single().click(R.id.btn_left)
        assertTrue(again.isFinishing)
        val once = Robolectric.buildActivity(LanguageActivity::class.java, sent[0]).setup().get()
        once.onBackPressedDispatcher.onBackPressed() // the system's back closes it too
        assertTrue(once.isFinishing)
        // Share is wrapped in a chooser intent; rate, terms and privacy carry their target as
        // data: a market URI for the app's package, then the two provider pages.
        assertEquals(Intent.ACTION_CHOOSER, sent[1].action)
        assertEquals(listOf("market://details?id=com.dortatra.ricevpn", "https://provider.example/terms",
            "https://provider.example/policy"), sent.drop(2).map { it.dataString })
    }

    @Test
    fun logoutAsksThenClearsTheSession() {
        val profile = openProfile()
        // The logout row shows a confirmation sheet under GeneralBottomSheetDialog.TAG in the
        // profile's child fragment manager; the session is still there until its bottom button is
        // pressed.
        profile.click(R.id.view_logout)
        val sheet = profile.childFragmentManager.findFragmentByTag(GeneralBottomSheetDialog.TAG) as GeneralBottomSheetDialog
        assertTrue(token().isNotEmpty())
        sheet.click(R.id.btn_bottom)
        // Both the user and the stored token must be gone after confirming.
        waitFor { repo.userInfo.value == null && token().isEmpty() }
    }

    @Test
    fun deleteAccountCallsTheServerAndClearsTheSession() {
        val profile = openProfile()
        // A signed-in user, whose profile the main screen would load with the deleted token.
        awaitOffMain { repo.login(SocialEnum.Google("google-demo-token")).first() }
        // Kept so the end of the test can check that the server no longer accepts it.
        val token = token()
        profile.click(R.id.view_delete)
        assertEquals(R.id.deleteAccountFragment, nav.currentDestination!!.id)
        (host.childFragmentManager.primaryNavigationFragment as DeleteAccountFragment).click(R.id.btn_delete)
        // Peeking leaves the intent in the queue, so nextStartedActivity can still read it on the
        // next line.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LaunchingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The main screen underneath loads a new anonymous user, with no network issue page.
        waitFor { repo.userInfo.value != null }
        // After the reload, navigation is back on the main fragment rather than on any other page.
        assertEquals(R.id.mainFragment, nav.currentDestination!!.id)
        // A direct request with the old bearer token gets 401 from the stub server, which shows
        // the deletion reached the server's session.
        val profileCall = URL(stub.baseUrl + "user/v3/profile").openConnection() as HttpURLConnection
        profileCall.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, profileCall.responseCode)
    }

    @Test
    fun protocolScreenStoresThePickAndItsSwitchesFollow() {
        // Opened on its own, not through the main graph; its switches follow the stored protocol,
        // which the first wait expects to be IKEv2.
        val screen = open(VpnProtocolFragment())
        val switch = { id: Int -> screen.requireView().requireViewById<SwitchCompat>(id).isChecked }
        waitFor { switch(R.id.switch_ikev2) }
        screen.click(R.id.btn_wireguard)
        // The store's edit runs on the main looper: no blocking wait on it from this thread.
        waitFor { switch(R.id.switch_wireguard) }
        // The WireGuard pick is stored as 1 under PreferenceKeys.protocol; 0 is only the default
        // for a missing value.
        assertEquals(1, runBlocking { screen.dataStore.read(PreferenceKeys.protocol, 0) })
        // Exactly one switch stays on: the IKEv2 and OpenVPN switches are both off.
        assertFalse(switch(R.id.switch_ikev2) || switch(R.id.switch_ovpn))
    }

    @Test
    fun staticScreensToolbarButtonsGoBackOrClose() {
        // Opened from the main screen through its graph, as the Profile tab opens them.
        val main = activity.supportFragmentManager.findFragmentById(R.id.nav_host_main) as NavHostFragment
        // On each of these static screens, the left toolbar button must pop back to the main
        // fragment.
        for (id in listOf(R.id.killSwitchFragment, R.id.threatManagerFragment, R.id.aboutUsFragment)) {
            main.navController.navigate(id)
            idle()
            main.childFragmentManager.primaryNavigationFragment!!.click(R.id.btn_left)
            assertEquals(R.id.mainFragment, main.navController.currentDestination!!.id)
        }
        main.navController.navigate(R.id.aboutUsFragment)
        idle()
        // On About Us, the right button finishes the whole activity instead of navigating back.
        main.childFragmentManager.primaryNavigationFragment!!.click(R.id.btn_right)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun supportPrefillsTheEmailAndSendOpensTheChannelsOfTheStandIn() {
        openProfile() // the main screen underneath has loaded its own user; the test's replaces it
        // Replaces the user the main screen loaded, so the email field is filled from a known
        // user.
        repo.userInfo.value = UserInfo("u1", "rice@example.com", false, false)
        val support = open(SupportFragment())
        assertEquals("rice@example.com", support.requireView().requireViewById<EditText>(R.id.edit_email).text.toString())
        // The main screen underneath loads its own user meanwhile: Send goes with the test's user.
        support.userRepos.userInfo.value = UserInfo("u1", "rice@example.com", false, false)
        support.click(R.id.btn_send)
        // Send must show exactly one SupportChannelsSheet as a child of the support fragment.
        val sheet = support.childFragmentManager.fragments.filterIsInstance<SupportChannelsSheet>().single()
        // Each channel button starts one activity, and nextStartedActivity takes them off the
        // queue in button order.
        val started = listOf(R.id.btn_create_ticket, R.id.btn_my_tickets, R.id.btn_live).map {
            sheet.click(it)
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(RequestActivity::class.java, RequestListActivity::class.java, MessagingActivity::class.java).map { it.name },
            started.map { it.component!!.className })
        // The live channel passes a single engine, chat, in EXTRA_ENGINES.
        assertEquals(listOf("chat"), started[2].getStringArrayExtra(MessagingActivity.EXTRA_ENGINES)!!.toList())
        // A RequestActivity built on its own shows a TextView as the first child of its content,
        // and that text must include the email set above.
        val screen = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        assertTrue((screen.window.decorView.requireViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .getChildAt(0).let { it as android.widget.TextView }.text.contains("rice@example.com"))
    }
}
