package com.dortatra.ricevpn.core.permission

import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import e.c_2
import kotlinx.coroutines.n_2
import kotlinx.coroutines.p0_2
import shared.SharedUtils

internal class PermissionDeferred : Fragment() {

    private val deferredGrant: n_2 by lazy { SharedUtils.newGrantDeferred() }

    private val permissionLauncher = registerForActivityResult(c_2(),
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

        if ((deferredGrant as p0_2).a()) {
            (deferredGrant as p0_2).e(null)
        }
    }

    companion object {
        private const val requestCode = 0
    }

}
