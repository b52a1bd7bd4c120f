package com.dortatra.ricevpn.presentations

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.dortatra.ricevpn.R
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
    private val stub = RestServerStub.startShared()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    // DataStore answers on its own thread: let the main looper run until the condition holds.
    private fun waitFor(condition: () -> Boolean) {
        repeat(50) { if (condition()) return; Thread.sleep(20); idle() }
        assertTrue(condition())
    }

    private fun <F : Fragment> open(fragment: F): F {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()
        activity.supportFragmentManager.executePendingTransactions()
        idle()
        return fragment
    }

    private fun Fragment.click(id: Int) = requireView().requireViewById<View>(id).performClick().also { idle() }

    @Test
    fun protocolScreenStoresThePickAndItsSwitchesFollow() {
        val screen = open(VpnProtocolFragment())
        val switch = { id: Int -> screen.requireView().requireViewById<SwitchCompat>(id).isChecked }
        waitFor { switch(R.id.switch_ikev2) }
        screen.click(R.id.btn_wireguard)
        // The store's edit runs on the main looper: no blocking wait on it from this thread.
        waitFor { switch(R.id.switch_wireguard) }
        assertEquals(1, runBlocking { screen.dataStore.read(PreferenceKeys.protocol, 0) })
        assertFalse(switch(R.id.switch_ikev2) || switch(R.id.switch_ovpn))
    }

    @Test
    fun staticScreensToolbarButtonsGoBackOrClose() {
        for (screen in listOf(KillSwitchFragment(), ThreatManagerFragment())) {
            open(screen).click(R.id.btn_left)
            assertFalse(screen.isAdded)
        }
        val about = open(AboutUsFragment())
        about.click(R.id.btn_left)
        assertFalse(about.isAdded)
        open(AboutUsFragment()).click(R.id.btn_right)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun supportPrefillsTheEmailAndSendOpensTheChannelsOfTheStandIn() {
        open(SupportFragment()).userRepos.userInfo.value = UserInfo("u1", "rice@example.com", false, false)
        val support = open(SupportFragment())
        assertEquals("rice@example.com", support.requireView().requireViewById<EditText>(R.id.edit_email).text.toString())
        support.click(R.id.btn_send)
        val sheet = support.childFragmentManager.fragments.filterIsInstance<SupportChannelsSheet>().single()
        val started = listOf(R.id.btn_create_ticket, R.id.btn_my_tickets, R.id.btn_live).map {
            sheet.click(it)
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(RequestActivity::class.java, RequestListActivity::class.java, MessagingActivity::class.java).map { it.name },
            started.map { it.component!!.className })
        assertEquals(listOf("chat"), started[2].getStringArrayExtra(MessagingActivity.EXTRA_ENGINES)!!.toList())
        val screen = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        assertTrue((screen.window.decorView.requireViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .getChildAt(0).let { it as android.widget.TextView }.text.contains("rice@example.com"))
    }
}
