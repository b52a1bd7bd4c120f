package com.dortatra.ricevpn.data.model

/** A social sign-in: the provider's token and the type name the server expects. */
sealed class SocialEnum(val accessToken: String, val socialPlatform: String) {
    class Google(idToken: String) : SocialEnum(idToken, "google")
    class Apple(code: String) : SocialEnum(code, "apple")
}
