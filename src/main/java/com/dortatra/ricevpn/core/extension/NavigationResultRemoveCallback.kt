/*
 * Callback that clears the value stored under key from the saved state of the fragment's current
 * back stack entry, whatever cause it receives.
 */
package com.dortatra.ricevpn.core.extension

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

internal class NavigationResultRemoveCallback(
    private val fragment: Fragment,
    private val key: String,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // With no current entry, nothing is removed.
        fragment.findNavController().currentBackStackEntry
            ?.savedStateHandle
            ?.remove<Any>(key)
    }

}
