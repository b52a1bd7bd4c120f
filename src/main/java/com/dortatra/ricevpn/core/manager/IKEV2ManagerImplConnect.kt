/*
 * Prepares and starts an IKEv2 EAP connection to one VpnServer with the strongSwan library. The
 * server's Base64 CA certificate is parsed into an X509Certificate and put into strongSwan's local
 * certificate store, and the trusted certificate manager is then reset. A profile keyed by the
 * server's IP address is created or refreshed in the profile database. Last,
 * VpnProfileControlActivity is started on the manager's dispatcher with that profile's UUID.
 */
package com.dortatra.ricevpn.core.manager

import android.content.Intent
import android.util.Base64
import com.dortatra.ricevpn.data.model.VpnServer
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.withContext
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.ui.VpnProfileControlActivity

internal class IKEV2ManagerImplConnect(
    private val manager: IKEV2ManagerImpl,
    private val vpnServer: VpnServer
) {
    suspend operator fun invoke() {

        // The data source must stay open for getVpnProfile, insertProfile and updateVpnProfile; it
        // is closed before the activity starts.
        manager.dataSource.open()
        val cert: X509Certificate? = try {
            val certBytes = Base64.decode(vpnServer.caFile, Base64.DEFAULT)
            val certFactory = CertificateFactory.getInstance("X.509")
            certFactory.generateCertificate(
                ByteArrayInputStream(certBytes)
            ) as X509Certificate
        } catch (e: Exception) {
            // A decode or parse failure is only printed: cert becomes null and the connection
            // steps go on.
            e.printStackTrace()
            null
        }
        // Load the certificate into the KeyStore
        try {
            val keyStore = KeyStore.getInstance("LocalCertificateStore")
            keyStore.load(null, null)
            keyStore.setCertificateEntry(null, cert)
            // A failure anywhere in storing the certificate or resetting the manager is printed
            // and ignored.
            TrustedCertificateManager.getInstance().reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The IP address is the lookup key. A new profile also uses it as gateway and name.
        var profile = manager.dataSource.getVpnProfile(vpnServer.ipAddress)
        if (profile == null) {
            profile = VpnProfile().apply {

                setGateway(vpnServer.ipAddress)
                setVpnType(VpnType.IKEV2_EAP)
                setName( vpnServer.ipAddress)
                setUsername(vpnServer.username)
                setPassword(vpnServer.password)
            }
            manager.dataSource.insertProfile(profile)
        } else {
            // The gateway's profile is kept; the server's current credentials replace the stored.
            profile.setUsername(vpnServer.username)
            profile.setPassword(vpnServer.password)
            manager.dataSource.updateVpnProfile(profile)
        }

        manager.dataSource.close()

        // The activity is started inside the manager's dispatcher context. The profile's UUID
        // string tells the activity which stored profile to start.
        withContext(manager.dispatcher) {
            val context = manager.context
            val intent = Intent(context, VpnProfileControlActivity::class.java).apply {
                action = "org.strongswan.android.action.START_PROFILE"
                putExtra("org.strongswan.android.VPN_PROFILE_ID", profile.getUUID().toString())
            }

            // Starts the activity directly
            context.startActivity(intent)

        }
    }
}
