/*
 * Zero-argument factory object. Each call returns a new VpnProfileSqlDataSource.
 */
package com.dortatra.ricevpn.core.manager

import org.strongswan.android.data.VpnProfileSqlDataSource

/**
 * Makes the VpnProfileSqlDataSource.
 */
internal object dataSourceFactory : () -> VpnProfileSqlDataSource{
    override fun invoke() = VpnProfileSqlDataSource()


}
