package com.dortatra.ricevpn.utils

import com.dortatra.ricevpn.core.permission.PermissionResult
import kotlinx.coroutines.CompletableDeferred

object SharedUtils {
    /** The answer a permission request will complete. */
    fun newGrantDeferred(): CompletableDeferred<PermissionResult> = CompletableDeferred()
}
