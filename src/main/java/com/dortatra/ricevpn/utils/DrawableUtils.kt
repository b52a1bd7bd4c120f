package com.dortatra.ricevpn.utils

import androidx.fragment.app.Fragment

/** The app's drawable of that name, or -1 when there is none. */
fun Fragment.getDrawableIdByName(name: String): Int {
    val context = requireContext()
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    return if (id == 0) -1 else id
}
