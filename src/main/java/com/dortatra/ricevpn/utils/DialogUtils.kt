package com.dortatra.ricevpn.utils

import android.content.Context

/** The room a dialog leaves at its sides: 24dp each. */
fun dialogHorizontalMargin(context: Context): Int = (48 * context.resources.displayMetrics.density).toInt()
