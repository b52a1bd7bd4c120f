package com.dortatra.ricevpn.presentations.main

import android.os.Looper
import androidx.fragment.app.FragmentManager
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper while the app's IO work against the REST stand-in goes on. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** The first fragment of [type] anywhere under this manager. */
fun <T> FragmentManager.find(type: Class<T>): T? = fragments.firstNotNullOfOrNull {
    if (type.isInstance(it)) type.cast(it) else it.childFragmentManager.find(type)
}
