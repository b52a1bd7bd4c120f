package com.dortatra.ricevpn.core.manager

import android.app.Activity
import android.os.Build
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.dortatra.ricevpn.data.model.ProtocolEnum
import com.dortatra.ricevpn.data.model.VpnServer
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.strongswan.android.data.VpnProfileSqlDataSource
import org.strongswan.android.logic.VpnStateService.State
import org.strongswan.android.ui.VpnProfileControlActivity

/** Connect and disconnect through ProtocolManager with the stored protocol, on the back-end stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ProtocolManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PreferencesDataStore(app)
    private val manager = ProtocolManager(store, IKEV2ManagerImpl(app), OpenVPNManagerImpl(app), WireguardManagerImpl(app))
    private val view = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle() = registry
    }
    private val sdk = Build.VERSION.SDK_INT
    private val home by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun observeAsHomeFragmentDoes() {
        ShadowVpnService.setPrepareResult(null) // the VPN consent is held, as the Home tab asks it first
        view.lifecycle.addObserver(manager.ikev2Manager)
        view.lifecycle.addObserver(manager.openVpnManager)
        view.registry.currentState = Lifecycle.State.CREATED
    }

    @After
    fun tearDown() {
        view.registry.currentState = Lifecycle.State.DESTROYED
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    @Test
    fun wireguard() = connectAndDisconnect(ProtocolEnum.Wireguard, WG, ProtocolEnum.Wireguard)

    @Test
    fun openVpn() = connectAndDisconnect(ProtocolEnum.OpenVPN, OVPN, ProtocolEnum.OpenVPN)

    @Test
    fun ikev2BeforeAndroid14() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        connectAndDisconnect(ProtocolEnum.IKEv2, null, ProtocolEnum.IKEv2) {
            // the device's part: the profile activity that connect starts
            Robolectric.buildActivity(VpnProfileControlActivity::class.java, shadowOf(app).nextStartedActivity).create()
        }
        // the gateway's stored profile takes the server's new credentials
        onMain { manager.connect(home, server(null).copy(password = "renewed")) }
        assertEquals("renewed", VpnProfileSqlDataSource().open().getVpnProfile("127.0.0.1").password)
    }

    @Test
    fun ikev2IsOpenVpnFromAndroid14() = connectAndDisconnect(ProtocolEnum.IKEv2, OVPN, ProtocolEnum.OpenVPN)

    @Test
    fun wireguardConfigWithoutPeerEndsDisabledWithToast() = onMain {
        store.save(PreferenceKeys.protocol, ProtocolEnum.Wireguard.ordinal)
        manager.connect(home, server(WG.substringBefore("[Peer]")))
        assertEquals(State.DISABLED, manager.state)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Wireguard"))
    }

    private fun connectAndDisconnect(stored: ProtocolEnum, config: String?, used: ProtocolEnum, device: () -> Unit = {}) {
        onMain {
            store.save(PreferenceKeys.protocol, stored.ordinal)
            manager.connect(home, server(config))
        }
        device()
        onMain {
            assertEquals(used, manager.protocol)
            assertEquals(State.CONNECTED, manager.stateFlow.first())
            assertTrue(connectedAt() > 0)
            manager.disconnect()
        }
        onMain {
            assertEquals(State.DISABLED, manager.stateFlow.first())
            assertEquals(0L, connectedAt())
        }
    }

    private fun connectedAt() = when (manager.protocol) {
        ProtocolEnum.IKEv2 -> manager.ikev2Manager.connectedAt.value
        ProtocolEnum.OpenVPN -> manager.openVpnManager.connectedAt.value
        ProtocolEnum.Wireguard -> manager.wireguardManager.connectedAt.value
    }

    /** Runs the block on the main dispatcher, as the Home tab does, and the looper until all is done. */
    private fun onMain(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.isCompleted) return runBlocking { job.await() }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun server(config: String?) =
        VpnServer("1", "Tokyo", "Japan", "JP", "Tokyo", null, "127.0.0.1", "user", "secret", null, config, false, null)

    companion object {
        const val OVPN = "client\nremote 127.0.0.1 1194 udp\n"
        const val WG = "[Interface]\nPrivateKey = cHJpdmF0ZQ==\n[Peer]\nPublicKey = cHVibGlj\nEndpoint = 127.0.0.1:51820\n"
    }
}
