/*
 * Callback that takes a possibly null LifecycleOwner; when it is present, an AutoClearedObserver
 * for the wrapped AutoClearedValue is added to its lifecycle.
 */
package com.dortatra.ricevpn.core.extension

import androidx.lifecycle.LifecycleOwner

internal class AutoClearedValueOnCreate(
    private val owner: AutoClearedValue<*>
) : (LifecycleOwner?) -> Unit {
    override fun invoke(lifecycleOwner: LifecycleOwner?) {
        lifecycleOwner?.lifecycle?.addObserver(
            AutoClearedObserver(owner)
        )
    }

}
