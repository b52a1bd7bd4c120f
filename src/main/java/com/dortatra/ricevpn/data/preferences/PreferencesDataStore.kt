/*
 * Stores the app's settings in one Preferences DataStore file and binds it as the
 * PreferencesManager. Reads, writes and observers all go through the single dataStore instance.
 */
package com.dortatra.ricevpn.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The settings, kept in a Preferences DataStore file of the app. */
@Singleton
class PreferencesDataStore @Inject constructor(
    @ApplicationContext context: Context
) : PreferencesManager {

    /**
     * DataStore allows one active instance per file, and the singleton scope keeps a second
     * instance from opening the same file.
     */
    val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile(FILE_NAME) }

    override suspend fun <T> read(key: Preferences.Key<T>, default: T): T = getValue(key, default)

    override suspend fun <T> save(key: Preferences.Key<T>, value: T) {
        dataStore.edit { setValue(it, key, value) }
    }

    /**
     * A missing key gives the default. Repeats are dropped, so saving another key does not re-emit
     * this one.
     */
    override fun <T> observe(key: Preferences.Key<T>, default: T): Flow<T> =
        dataStore.data.map { it[key] ?: default }.distinctUntilChanged()

    companion object {
        // Renaming this opens a new, empty file and leaves the saved settings behind.
        const val FILE_NAME = "ricevpn_settings"
    }
}

@Module
@InstallIn(SingletonComponent::class)
abstract class PreferencesModule {
    @Binds
    abstract fun bindPreferencesManager(store: PreferencesDataStore): PreferencesManager
}
