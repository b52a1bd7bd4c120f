package com.dortatra.ricevpn.core.dispatcher

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the app's work runs on. */
@Singleton
class DispatcherProvider @Inject constructor() {
    val io: CoroutineDispatcher get() = Dispatchers.IO
    val main: CoroutineDispatcher get() = Dispatchers.Main
    val default: CoroutineDispatcher get() = Dispatchers.Default
}

@Module
@InstallIn(SingletonComponent::class)
object DispatcherModule {
    /** A plain CoroutineDispatcher where the view models take one is the IO dispatcher. */
    @Provides
    fun provideIoDispatcher(provider: DispatcherProvider): CoroutineDispatcher = provider.io
}
