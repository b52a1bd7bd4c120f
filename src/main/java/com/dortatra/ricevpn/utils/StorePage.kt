package com.dortatra.ricevpn.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the app's page in the store app, or on the store's web site when no store app is there.
 * [flags] are added to the intent, such as FLAG_ACTIVITY_NEW_TASK to start it in a new task.
 */
fun openStorePage(context: Context, flags: Int = 0) {
    val id = context.packageName
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")).addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")).addFlags(flags))
    }
}
