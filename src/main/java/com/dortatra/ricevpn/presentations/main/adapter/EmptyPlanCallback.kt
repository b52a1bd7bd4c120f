/*
 * Provides one shared instance, INSTANCE, of a one-argument function that takes an Iap and returns
 * Unit without acting on it.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.data.model.Iap

import kotlin.jvm.internal.Lambda

internal class EmptyPlanCallback : Lambda<Unit>(1), Function1<Iap, Unit> {
    override fun invoke(plan: Iap) {
        // Default item callback: does nothing.
    }

    companion object {
        @JvmField
        val INSTANCE = EmptyPlanCallback()
    }
}
