package com.dortatra.ricevpn.presentations.auth

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dortatra.ricevpn.presentations.auth.apple.AppleSignInRequest
import com.dortatra.ricevpn.presentations.auth.apple.SignInWithAppleResult

/**
 * Apple's web sign-in page. When the page goes to the request's redirect URI, the answer is read
 * from it (code and state, or error) and handed to the callback instead of being loaded.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class SignInWithAppleView(
    context: Context,
    private val request: AppleSignInRequest,
    private val callback: (SignInWithAppleResult) -> Unit,
) : WebView(context) {

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(request.redirectUri)) return false
                callback(parse(Uri.parse(url)))
                return true
            }
        }
        loadUrl(request.authenticationUri)
    }

    private fun parse(uri: Uri): SignInWithAppleResult {
        val code = uri.getQueryParameter("code")
        return when {
            uri.getQueryParameter("state") != request.state ->
                SignInWithAppleResult.Failure(IllegalStateException("Apple sign-in: state does not match"))
            code == null ->
                SignInWithAppleResult.Failure(IllegalStateException("Apple sign-in: ${uri.getQueryParameter("error") ?: "no code"}"))
            else -> SignInWithAppleResult.Success(code)
        }
    }
}
