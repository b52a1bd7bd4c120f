package com.dortatra.ricevpn.data

import org.robolectric.RuntimeEnvironment
import com.dortatra.ricevpn.core.di.NetworkModule
import com.dortatra.ricevpn.core.interceptor.ApiException
import com.dortatra.ricevpn.core.interceptor.ApiExceptionInterceptor
import com.dortatra.ricevpn.core.interceptor.TokenInterceptor
import com.dortatra.ricevpn.data.api.AuthApi
import com.dortatra.ricevpn.data.api.PaymentApi
import com.dortatra.ricevpn.data.api.UserApi
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.SocialEnum
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesDataStore
import com.dortatra.ricevpn.data.repository.ServerRepositoryImpl
import com.dortatra.ricevpn.data.repository.UserRepositoryImpl
import com.dortatra.ricevpn.stub.RestServerStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository calls the screens make, wired as the Hilt modules wire them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val stub = RestServerStub.startShared()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesDataStore(context)
    private val gson = NetworkModule.provideGson()
    private val retrofit = NetworkModule.provideRetrofit(
        context, NetworkModule.provideOkHttpClient(TokenInterceptor(prefs), ApiExceptionInterceptor(prefs)), gson)
    private val userApi = retrofit.create(UserApi::class.java)
    private val users = UserRepositoryImpl(context, retrofit.create(AuthApi::class.java), userApi,
        retrofit.create(PaymentApi::class.java), prefs)
    private val servers = ServerRepositoryImpl(userApi)

    @Test
    fun repositoryCallsWorkAgainstTheServer() = runBlocking {
        // An anonymous user is created; its token is what identifies it on the calls after.
        val guest = users.userInfo().first()
        assertTrue(guest.isAnonymous)
        assertNotEquals("", prefs.read(PreferenceKeys.TOKEN, ""))

        val page1 = servers.getLocations(null, null, "", 1).first()
        val page2 = servers.getLocations(null, null, "", 2).first()
        assertEquals(20, page1.size)
        assertTrue(page2.isNotEmpty() && page2.none { it in page1 })
        assertTrue(servers.getLocations("Gaming", null, "", 1).first().all { it.category == "Gaming" })
        assertTrue(servers.getLocations(null, null, "tokyo", 1).first().all { it.state == "Tokyo" })
        assertTrue(servers.getStaticIps("", 1).first().isNotEmpty())
        val netflix = servers.getTags().first().first { it.name == "Netflix" }
        assertTrue(servers.getLocations("Gaming", netflix.id, "", 1).first().isNotEmpty())
        val swapped = servers.selectServer(BestEnum.Connection, page1[0].state, null)
        assertNotEquals(page1[0].state, swapped.state)

        servers.addFavorite(page1[3]).first()
        assertEquals(listOf(page1[3].id), servers.getFavorites("", 1).first().map { it.id })
        assertTrue(servers.getLocations(null, null, "", 1).first()[3].isFavorited())
        servers.removeFavorite(page1[3]).first()
        assertTrue(servers.getFavorites("", 1).first().isEmpty())

        assertEquals("Japan", users.getIpInfo("203.0.113.7")?.country) // Tokyo #1

        val otp = users.sendOTP("rice@example.com").first()
        val wrong = runCatching { users.verifyOTP(otp.email, otp.id, "000000").first() }.exceptionOrNull()
        assertEquals("Invalid code", (wrong as ApiException).message)
        assertFalse(users.verifyOTP(otp.email, otp.id, stub.issuedCode(otp.id)!!).first())
        assertEquals("rice@example.com", users.userInfo().first().email)
        // A signed-in user confirms another device's QR code; then a social account signs in.
        assertEquals("scanned", users.verifySession("qr-session-1").first().status)
        users.qrCodeLogin("qr-session-1").first()
        assertFalse(users.login(SocialEnum.Google("google-demo-token")).first())
        assertEquals("google.user@example.com", users.userInfoFlow.value?.email)

        val plans = users.getPackageInfos().first()
        assertEquals(plans.iap, users.iapList.value)
        // A receipt whose token the store never issued is refused (the paid path: SubscriptionsTest).
        val unpaid = runCatching { users.verifyPurchase(plans.iap!![0].packageId!!, "i-never-paid-42").first() }
        assertEquals("Unknown purchase", (unpaid.exceptionOrNull() as ApiException).message)
        assertFalse(users.userInfoFlow.value!!.isPremium)
    }
}
