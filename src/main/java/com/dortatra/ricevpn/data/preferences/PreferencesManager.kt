package com.dortatra.ricevpn.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** The app's settings store: read, save, and observe to follow a value. */
interface PreferencesManager {
    suspend fun <T> read(key: Preferences.Key<T>, default: T): T

    suspend fun <T> save(key: Preferences.Key<T>, value: T)

    fun <T> observe(key: Preferences.Key<T>, default: T): Flow<T>

    // The other verbs the callers use for the same reads and writes
    suspend fun readBoolean(key: Preferences.Key<Boolean>, default: Boolean): Boolean = read(key, default)

    suspend fun getString(key: Preferences.Key<String>, default: String): String = read(key, default)

    suspend fun <T> write(key: Preferences.Key<T>, value: T) = save(key, value)

    suspend fun <T> set(key: Preferences.Key<T>, value: T) = save(key, value)

    suspend fun <T> put(key: Preferences.Key<T>, value: T) = save(key, value)

    suspend fun putString(key: Preferences.Key<String>, value: String) = save(key, value)
}
