package com.dortatra.ricevpn.core.util

import com.dortatra.ricevpn.core.util.AppConstants.Language

/**
 * What the running app knows of the user: premium as the server last reported it, and the chosen
 * language. Nothing here grants premium; only the server's user does.
 */
object ProFeatureGate {
    @Volatile
    var premium: Boolean = false

    @Volatile
    var language: Language? = null

    fun isUnlocked(): Boolean = premium

    fun isProUnlocked(): Boolean = isUnlocked()

    fun hasPremiumAccess(): Boolean = isUnlocked()
}
