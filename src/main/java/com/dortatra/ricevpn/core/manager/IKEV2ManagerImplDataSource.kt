package com.dortatra.ricevpn.core.manager

import org.strongswan.android.data.VpnProfileSqlDataSource

/**
 * Factory de VpnProfileSqlDataSource.
 */
internal object dataSourceFactory : () -> VpnProfileSqlDataSource{
    override fun invoke() = VpnProfileSqlDataSource()


}
