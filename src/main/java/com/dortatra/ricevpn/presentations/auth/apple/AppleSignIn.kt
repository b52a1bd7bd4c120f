package com.dortatra.ricevpn.presentations.auth.apple

/** Settings of the Apple web sign-in; the sheet builds its request from fixed values. */
class AppleSignInConfiguration

/** The authorization page to open, the redirect that carries the answer, and the state it must echo. */
data class AppleSignInRequest(
    val authenticationUri: String,
    val redirectUri: String,
    val state: String,
)

sealed class SignInWithAppleResult {
    /** The authorization code, which the server exchanges for the user. */
    data class Success(val code: String) : SignInWithAppleResult()
    data class Failure(val error: Throwable) : SignInWithAppleResult()
}
