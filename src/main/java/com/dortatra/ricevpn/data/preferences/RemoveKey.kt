/*
 * Deletes a key from mutable preferences and does nothing when the key is absent.
 */
package com.dortatra.ricevpn.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun removeKey(prefs: MutablePreferences, key: Preferences.Key<*>) {
    if (prefs.contains(key)) {
        prefs.remove(key)
    }
}
