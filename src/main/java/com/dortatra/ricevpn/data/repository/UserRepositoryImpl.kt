/*
 * Each public call builds a cold flow that hands this repository to a helper. The helper's
 * emissions are then reshaped: nulls are dropped for the user, null or false become false for
 * sign-ins, and session results are cast. The repository also holds shared state for the screens:
 * the current user, the plans and the promotion, in state flows that start as null. saveUser
 * stores the access token and the signed-in flag in preferences. appId is read once, at
 * construction.
 */
package com.dortatra.ricevpn.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.dortatra.ricevpn.data.api.AuthApi
import com.dortatra.ricevpn.data.api.PaymentApi
import com.dortatra.ricevpn.data.api.UserApi
import com.dortatra.ricevpn.data.model.Iap
import com.dortatra.ricevpn.data.model.IpInfo
import com.dortatra.ricevpn.data.model.PromotionInfo
import com.dortatra.ricevpn.data.model.SocialEnum
import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.data.model.response.OTPData
import com.dortatra.ricevpn.data.model.response.PackageResponse
import com.dortatra.ricevpn.data.model.response.SessionData
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@Singleton
class UserRepositoryImpl @Inject constructor(
    @ApplicationContext context: Context,
    val authApi: AuthApi,
    val userApi: UserApi,
    val paymentApi: PaymentApi,
    val preferences: PreferencesManager,
) : UserRepository {

    /** The device id the server keys anonymous accounts and sign-ins by. */
    @SuppressLint("HardwareIds")
    val appId: String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"

    /**
     * Null until a user is loaded; userInfo, userInfoState and currentUser all return this same
     * flow instance.
     */
    override val userInfoFlow = MutableStateFlow<UserInfo?>(null)
    /**
     * Null until the packages are loaded; iaps returns this same instance.
     */
    val iapList = MutableStateFlow<List<Iap>?>(null)
    val promotionInfo = MutableStateFlow<PromotionInfo?>(null)

    // The same state and calls under the names the screens use
    val userInfoState get() = userInfoFlow
    val currentUser get() = userInfoFlow
    val iaps get() = iapList
    val api get() = userApi

    suspend fun saveSession(accessToken: String, isAuth: Boolean) = saveUser(accessToken, isAuth)

    /** Keeps the token for later calls and whether it belongs to a signed-in user. */
    suspend fun saveUser(accessToken: String, isAuth: Boolean) {
        // The token is written before the flag, and each write is awaited in turn.
        preferences.save(PreferenceKeys.TOKEN, accessToken)
        preferences.save(PreferenceKeys.LOGGED_IN, isAuth)
    }

    /**
     * The helper may emit null, and filterNotNull drops it, so collectors only ever receive a
     * loaded user.
     */
    override fun userInfo(): Flow<UserInfo> = flow<UserInfo?> { getUserInfoFlow(this@UserRepositoryImpl) }.filterNotNull()

    /**
     * Each PackageResponse goes to handlePackageResponse before it reaches the collector.
     */
    override fun getPackageInfos(): Flow<PackageResponse> =
        flow { getPackageInfosFlow(this@UserRepositoryImpl) }.onEach { handlePackageResponse(it) }

    /**
     * Null and false both map to false, so collectors get a plain premium flag.
     */
    override fun login(social: SocialEnum): Flow<Boolean> =
        flow<Boolean?> { socialFlow(this@UserRepositoryImpl, social) }.map { it == true }

    override fun sendOTP(email: String): Flow<OTPData> = flow { sendOTPFlow(this@UserRepositoryImpl, email) }

    override fun verifyOTP(email: String, id: String, code: String): Flow<Boolean> =
        flow<Boolean?> { verifyOTPFlow(this@UserRepositoryImpl, email, id, code) }.map { it == true }

    /**
     * Each emission is cast to SessionData, and anything else throws ClassCastException to the
     * collector.
     */
    override fun verifySession(sessionId: String): Flow<SessionData> =
        flow<Any?> { verifySessionFlow(this@UserRepositoryImpl, sessionId) }.map { it as SessionData }

    override fun qrCodeLogin(sessionId: String): Flow<Unit> = flow { qrCodeLoginFlow(this@UserRepositoryImpl, sessionId) }

    override fun verifyPurchase(subscriptionId: String, purchaseToken: String): Flow<Unit> =
        flow { addReceiptFlow(this@UserRepositoryImpl, subscriptionId, purchaseToken) }

    /**
     * Returns the first entry of the lookup's data, or null when the list is empty.
     */
    override suspend fun getIpInfo(ip: String): IpInfo? = userApi.checkIP(mapOf("ip" to ip)).data.firstOrNull()
}
