// Stand-in for strongSwan's VpnProfileControlActivity (org.strongswan.android.ui): started with
// START_PROFILE and a profile's UUID, it looks the profile up and has VpnStateService connect it.
package org.strongswan.android.ui

import android.app.Activity
import android.os.Bundle
import java.util.UUID
import org.strongswan.android.data.VpnProfileSqlDataSource
import org.strongswan.android.logic.VpnStateService

class VpnProfileControlActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action == START_PROFILE) {
            val dataSource = VpnProfileSqlDataSource().open()
            val profile = intent.getStringExtra(EXTRA_VPN_PROFILE_ID)
                ?.let { dataSource.getVpnProfile(UUID.fromString(it)) }
            dataSource.close()
            profile?.let { VpnStateService.connect(this, it) }
        }
        finish()
    }

    companion object {
        const val START_PROFILE = "org.strongswan.android.action.START_PROFILE"
        const val EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID"
    }
}
