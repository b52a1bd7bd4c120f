/*
 * Reads one stored preference as a suspending call and falls back to the given default when the
 * key is absent.
 */
package com.dortatra.ricevpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun <T> PreferencesDataStore.getValue(key: Preferences.Key<T>, default: T): T {
    // first() takes only the current snapshot and then stops collecting.
    return dataStore.data.map { prefs -> prefs[key] ?: default }.first() ?: default
}
