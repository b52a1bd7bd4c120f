package com.dortatra.ricevpn.presentations

import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesDataStore
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.presentations.launching.OurCommitmentFragment
import com.dortatra.ricevpn.presentations.launching.LaunchingActivity
import com.dortatra.ricevpn.presentations.launching.OnboardingActivity
import com.dortatra.ricevpn.presentations.launching.OnboardingFragment
import com.dortatra.ricevpn.presentations.settings.LanguageActivity
import com.dortatra.ricevpn.presentations.main.pickLanguage
import com.dortatra.ricevpn.presentations.main.waitFor
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun started(activity: android.app.Activity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    // The app's own store, as Hilt handed it to the screen.
    private fun store(manager: PreferencesManager) = manager as PreferencesDataStore

    private fun navHost(activity: LaunchingActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_launching) as NavHostFragment

    private fun View.click(id: Int) = requireViewById<View>(id).performClick()

    @Test
    fun firstRunGoesFromCommitmentThroughLanguageAndOnboardingToMain() {
        val activity = Robolectric.buildActivity(LaunchingActivity::class.java).setup().get()
        val nav = navHost(activity).navController
        waitFor { nav.currentDestination!!.id == R.id.ourCommitmentFragment }

        val commitment = navHost(activity).childFragmentManager.primaryNavigationFragment as OurCommitmentFragment
        commitment.requireView().click(R.id.btn_next)
        val languageIntent = shadowOf(activity).nextStartedActivity
        assertEquals(LanguageActivity::class.java.name, languageIntent.component!!.className)
        assertTrue(runBlocking { store(commitment.storeManager).read(PreferenceKeys.KEY_ACCEPTED_COMMITMENT, false) })

        // The language screen of the launch: no back button; the pick is highlighted and stored.
        val language = Robolectric.buildActivity(LanguageActivity::class.java, languageIntent).setup().get()
        idle()
        val fragment = language.pickLanguage(1)
        val root = fragment.requireView()
        assertEquals(2, root.requireViewById<RecyclerView>(R.id.rv_language).adapter!!.itemCount)
        assertEquals(View.GONE, root.requireViewById<View>(R.id.btn_left).visibility)
        idle()
        waitFor { runBlocking { fragment.storeManager.read(PreferenceKeys.LANGUAGE_KEY, "") } == "Vietnamese" }
        // Next goes on to onboarding, as Back does.
        waitFor { shadowOf(language).peekNextStartedActivity() != null }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(language).nextStartedActivity.component!!.className)

        // Back on the launching path goes on to onboarding: three pages, then the main screen.
        language.onBackPressedDispatcher.onBackPressed()
        val onboardingIntent = shadowOf(language).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, onboardingIntent.component!!.className)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, onboardingIntent).setup().get()
        idle()
        val pages = onboarding.supportFragmentManager.fragments.filterIsInstance<OnboardingFragment>().single()
        val page = pages.requireView()
        val title = page.requireViewById<TextView>(R.id.tv_title)
        assertEquals(activity.getString(R.string.onboarding_title_1), title.text.toString())
        page.click(R.id.btn_close) // Close jumps to the second page
        assertEquals(activity.getString(R.string.onboarding_title_2), title.text.toString())
        page.click(R.id.btn_next)
        assertEquals(activity.getString(R.string.onboarding_title_3), title.text.toString())
        assertEquals(View.GONE, page.requireViewById<View>(R.id.btn_close).visibility)
        page.click(R.id.btn_next)
        assertTrue(runBlocking { store(pages.storeManager).read(PreferenceKeys.ONBOARDING_FINISHED, false) })
        assertEquals(MainActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)

        // The next launch goes from the splash straight to the main screen.
        val again = Robolectric.buildActivity(LaunchingActivity::class.java).setup().get()
        waitFor { started(again) == MainActivity::class.java.name }
    }

    @Test
    fun networkIssueShowsItsMessageAndRefreshReturnsToLaunching() {
        val activity = Robolectric.buildActivity(LaunchingActivity::class.java).setup().get()
        val nav = navHost(activity).navController
        nav.navigate(R.id.networkIssuesFragment, bundleOf("message" to "No connection"))
        idle()
        val view = navHost(activity).childFragmentManager.primaryNavigationFragment!!.requireView()
        assertEquals("No connection", view.requireViewById<TextView>(R.id.tv_message).text.toString())
        view.click(R.id.btn_refresh)
        idle()
        assertEquals(R.id.splashFragment, nav.currentDestination!!.id)
    }
}
