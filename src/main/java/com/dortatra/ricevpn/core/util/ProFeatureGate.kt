package com.dortatra.ricevpn.core.util

import com.dortatra.ricevpn.core.util.AppConstants.Language

/** The app-wide state the screens share while the process lives. */
object ProFeatureGate {
    // The language picked on the language screen, before it is stored.
    var language: Language? = null
}
