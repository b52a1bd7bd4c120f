/*
 * Application class that makes Hilt build the app-wide dependency graph.
 */
package com.dortatra.ricevpn

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class App : Application()
