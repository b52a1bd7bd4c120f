package com.dortatra.ricevpn.core.base

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.dortatra.ricevpn.databinding.FragmentSplashBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens' base shows loading and errors as their view models report them. */
@RunWith(RobolectricTestRunner::class)
class BaseFragmentTest {
    class Screen : BaseFragment<FragmentSplashBinding>(FragmentSplashBinding::inflate) {
        val model = BaseViewModel()
        override val viewModel get() = model
    }

    @Test
    fun loadingAndErrorsFollowTheViewModelEvents() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val screen = Screen()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        fun emit(event: UiEvent) {
            assertTrue(screen.model.uiEvents.tryEmit(event))
            shadowOf(Looper.getMainLooper()).idle()
        }
        emit(DoneEvent.Start)
        assertTrue(screen.loadingDialog!!.isAdded)
        emit(BaseError(IllegalStateException("Server down")))
        assertEquals("Server down", ShadowToast.getTextOfLatestToast())
        emit(DoneEvent.End)
        assertFalse(screen.loadingDialog!!.isAdded)
    }
}
