package com.dortatra.ricevpn.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the app's page in the store app, or on the store's web site when no store app is there. */
fun openStorePage(context: Context) {
    val id = context.packageName
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
    }
}

/** The app's store page, as [openStorePage] opens it, but started in a new task. */
object StorePageInNewTask {
    /** Opens the app's page in the store app, or on the web when there is no store app. */
    fun open(context: Context) {
        val id = context.packageName
        try {
            context.startActivity(view("market://details?id=$id"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(view("https://play.google.com/store/apps/details?id=$id"))
        }
    }

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
