/*
 * Hilt module that provides the ConfigCat client built from the application context.
 */
package com.dortatra.ricevpn.core.di

import android.content.Context
import com.configcat.ConfigCatClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object FeatureFlagModule {
    /**
     * This has no scope annotation, so each injection gets a new client.
     */
    @Provides
    fun provideConfigCatClient(@ApplicationContext context: Context): ConfigCatClient = ConfigCatClient(context)
}
