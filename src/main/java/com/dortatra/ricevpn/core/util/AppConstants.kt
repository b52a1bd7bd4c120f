/*
 * App-wide constants: the selectable languages, each with its name string and flag icon.
 */
package com.dortatra.ricevpn.core.util

import com.dortatra.ricevpn.R

object AppConstants {
    /** The app's languages, stored by name. */
    enum class Language(val resId: Int, val flag: Int) {
        English(R.string.language_english, R.drawable.ic_flag_en),
        Vietnamese(R.string.language_vietnamese, R.drawable.ic_flag_vi)
    }
}
