package com.dortatra.ricevpn.core.extension

import androidx.fragment.app.Fragment

/** Finds the nearest parent fragment, else the activity, that implements [type]. */
object FragmentHostFinder {
    fun <T> findHost(fragment: Fragment, from: Fragment, type: Class<T>): T? {
        var parent = from.parentFragment
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parentFragment
        }
        return fragment.activity?.takeIf(type::isInstance)?.let(type::cast)
    }
}
