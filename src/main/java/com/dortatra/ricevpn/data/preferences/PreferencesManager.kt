package com.dortatra.ricevpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** The app's settings store: one verb to read, one to save, one to follow a value. */
interface PreferencesManager {
    suspend fun <T> read(key: Preferences.Key<T>, default: T): T

    suspend fun <T> save(key: Preferences.Key<T>, value: T)

    fun <T> observe(key: Preferences.Key<T>, default: T): Flow<T>
}
