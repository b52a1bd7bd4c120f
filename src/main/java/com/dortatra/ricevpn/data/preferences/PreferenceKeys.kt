package com.dortatra.ricevpn.data.preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/** Every stored setting, each read and written under this one name. */
object PreferenceKeys {
    /** The API token the server issued, anonymous or signed in. */
    val TOKEN = stringPreferencesKey("token")
    /** True once the user signed in (OTP or social); false for the anonymous account. */
    val LOGGED_IN = booleanPreferencesKey("logged_in")
    /** Our commitment accepted: the splash goes straight to the main screen. */
    val KEY_ACCEPTED_COMMITMENT = booleanPreferencesKey("accepted_commitment")
    /** Onboarding finished. */
    val ONBOARDING_FINISHED = booleanPreferencesKey("onboarding_finished")
    /** A Language name; empty when none was chosen. */
    val LANGUAGE_KEY = stringPreferencesKey("language")
    /** A ProtocolEnum ordinal. */
    val protocol = intPreferencesKey("protocol")
    /** The chosen server as JSON. */
    val serverJson = stringPreferencesKey("server_json")
    /** A BestEnum ordinal. */
    val connectionType = intPreferencesKey("connection_type")
    /** The user refused to rate the app. */
    val refuse = booleanPreferencesKey("refuse_rating")
}
