/*
 * A fragment that holds a lazily created deferred permission result and a launcher for a
 * multiple-permission request whose callback is handed this fragment. The fragment removes itself
 * with state loss allowed, but only when its activity exists and is not finishing. Destroying its
 * view cancels the deferred if it is still pending.
 */
package com.dortatra.ricevpn.core.permission

import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import kotlinx.coroutines.CompletableDeferred
import com.dortatra.ricevpn.utils.SharedUtils

internal class PermissionDeferred : Fragment() {

    val deferredGrant: CompletableDeferred<PermissionResult> by lazy { SharedUtils.newGrantDeferred() }

    /**
     * Registered as a property initializer, so it runs during construction, which AndroidX
     * requires before the fragment is created.
     */
    val permissionLauncher = registerForActivityResult(RequestMultiplePermissions(),
        PermissionResultCallback(
            this
        )
    )

    fun removeFragment() {
        activity?.takeIf { !it.isFinishing }?.run {
            supportFragmentManager.commit(allowStateLoss = true) {
                remove(this@PermissionDeferred)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cancelling prevents coroutines awaiting the result from hanging after the view is gone.
        if (deferredGrant.isActive) {
            deferredGrant.cancel()
        }
    }

    companion object {
        private const val requestCode = 0
    }

}
