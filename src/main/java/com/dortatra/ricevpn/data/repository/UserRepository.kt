package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.IpInfo
import com.dortatra.ricevpn.data.model.SocialEnum
import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.data.model.response.OTPData
import com.dortatra.ricevpn.data.model.response.PackageResponse
import com.dortatra.ricevpn.data.model.response.SessionData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The user's account on the server: sign-in, profile, plans, purchases and the IP lookup. */
interface UserRepository {
    /** The current user, null until loaded or after sign-out. */
    val userInfoFlow: MutableStateFlow<UserInfo?>

    /** userInfoFlow, under the name the screens read it by. */
    val userInfo: MutableStateFlow<UserInfo?> get() = userInfoFlow

    /** Loads the user: the profile when signed in, else a new anonymous account. */
    fun userInfo(): Flow<UserInfo>

    /** The plans and promotions; also kept in the repository's iapList and promotionInfo. */
    fun getPackageInfos(): Flow<PackageResponse>

    /** Signs in with a social account; emits whether the user is premium. */
    fun login(social: SocialEnum): Flow<Boolean>

    fun sendOTP(email: String): Flow<OTPData>

    /** Signs in with the emailed code; emits whether the user is premium. */
    fun verifyOTP(email: String, id: String, code: String): Flow<Boolean>

    /** Checks a QR code's session (another device's sign-in) before it is confirmed. */
    fun verifySession(sessionId: String): Flow<SessionData>

    /** Signs the QR code's device in to this user. */
    fun qrCodeLogin(sessionId: String): Flow<Unit>

    /** Sends a completed purchase to the server, which makes the user premium. */
    fun verifyPurchase(subscriptionId: String, purchaseToken: String): Flow<Unit>

    suspend fun getIpInfo(ip: String): IpInfo?
}
