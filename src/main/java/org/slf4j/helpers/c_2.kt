package org.slf4j.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** The app's store-page helper, under the name its callers use. */
object c_2 {
    /** Opens the app's page in the store app, or on the web when there is no store app. */
    fun v(context: Context) {
        val id = context.packageName
        try {
            context.startActivity(view("market://details?id=$id"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(view("https://play.google.com/store/apps/details?id=$id"))
        }
    }

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/** The room a dialog leaves at its sides: 24dp each. */
fun dialogHorizontalMargin(context: Context): Int = (48 * context.resources.displayMetrics.density).toInt()
