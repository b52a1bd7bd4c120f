package com.dortatra.ricevpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dortatra.ricevpn.presentations.MainActivity
import com.dortatra.ricevpn.presentations.launching.LaunchingActivity
import com.dortatra.ricevpn.presentations.launching.OnboardingActivity
import com.dortatra.ricevpn.presentations.settings.LanguageActivity
import com.dortatra.ricevpn.stub.RestServerStub
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its launcher does, prints the texts the screen shows and saves a screenshot
 * to target/screenshots/launching.png (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    /** The app's REST server stand-in, up for the app as the start command runs it. */
    @Before
    fun startRestServer() {
        RestServerStub.startShared()
    }

    @Test
    fun launcherOpensThroughHiltApplication() {
        val activity = Robolectric.buildActivity(LaunchingActivity::class.java).setup().get()
        // Past the splash's one second, to the screen it leads to.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        assertTrue(activity.application is App)
        val root = activity.window.decorView
        println("Screen shows: " + texts(root))
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/launching.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("Screenshot: " + out.absolutePath)
    }

    @Test
    fun activitiesOpen() {
        listOf(MainActivity::class.java, OnboardingActivity::class.java, LanguageActivity::class.java).forEach {
            val activity = Robolectric.buildActivity(it).setup().get()
            assertTrue(activity.window.decorView.isShown)
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
