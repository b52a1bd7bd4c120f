package com.dortatra.ricevpn.core.permission

import androidx.activity.result.ActivityResultCallback

/** Turns the system's answer into a PermissionResult for the waiting caller, then removes the fragment. */
internal class PermissionResultCallback(
    private val fragment: PermissionDeferred
) : ActivityResultCallback<Map<String, Boolean>> {

    override fun onActivityResult(result: Map<String, Boolean>) {
        val denied = result.filterValues { !it }.keys
        fragment.deferredGrant.complete(
            when {
                result.isEmpty() -> PermissionResult.DENIED
                denied.isEmpty() -> PermissionResult.GRANTED
                denied.any { fragment.shouldShowRequestPermissionRationale(it) } -> PermissionResult.SHOW_RATIONAL
                // Denied with no rationale to show: the user chose not to be asked again.
                else -> PermissionResult.DENIED_PERMANENTLY
            }
        )
        fragment.removeFragment()
    }
}
