package com.dortatra.ricevpn.core.util

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dortatra.ricevpn.R

object AppConstants {
    /** The languages the app offers, with their name and flag. */
    enum class Language(@StringRes val resId: Int, @DrawableRes val flag: Int) {
        English(R.string.english, R.drawable.ic_flag_en),
        Vietnamese(R.string.vietnamese, R.drawable.ic_flag_vi)
    }
}
