/*
 * Writes a value under a key in mutable preferences, replacing any existing value.
 */
package com.dortatra.ricevpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun <T> setValue(prefs: MutablePreferences, key: Preferences.Key<T>, value: T) {
    prefs[key] = value
}
