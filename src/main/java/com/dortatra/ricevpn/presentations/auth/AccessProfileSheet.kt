/*
 * A bottom sheet offering three ways to sign in: the email button navigates to another sheet, the
 * Apple button opens a full-screen dialog hosting SignInWithAppleView, and the Google button
 * launches the Google sign-in activity. The Apple and Google paths both end in doLogin, which
 * hands a SocialEnum to UserRepository.login and collects the resulting flow on the view
 * lifecycle. The Google launcher and client are created in startForResult at the end of
 * onViewCreated, and the Google click listener relies on them being set by then. A true login
 * result starts LaunchingActivity, while a false one pops this sheet.
 */
package com.dortatra.ricevpn.presentations.auth

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.LoadingDialogFragment
import com.dortatra.ricevpn.core.base.ViewBindingBottomSheet
import com.dortatra.ricevpn.core.extension.showShortMessage
import com.dortatra.ricevpn.data.model.SocialEnum
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.databinding.SheetAccessProfileBinding
import com.dortatra.ricevpn.presentations.auth.apple.AppleSignInConfiguration
import com.dortatra.ricevpn.presentations.auth.apple.AppleSignInRequest
import com.dortatra.ricevpn.presentations.auth.apple.SignInWithAppleResult
import com.dortatra.ricevpn.presentations.launching.LaunchingActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import java.util.UUID
import javax.inject.Inject

@AndroidEntryPoint
class AccessProfileSheet : ViewBindingBottomSheet<SheetAccessProfileBinding>(
    SheetAccessProfileBinding::inflate
) {
    /**
     * Built once per sheet instance on the first Apple tap, so later taps reuse the same random
     * state and URI. The state goes both into the query and into AppleSignInRequest with the
     * redirect URI.
     */
    private val authenticationAttempt by lazy {
        val appleSignInConfiguration = AppleSignInConfiguration()
        val state = UUID.randomUUID().toString()
        // Apple authorization request; the result is posted to the redirect URI
        val authenticationUri = Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon().apply {
            appendQueryParameter("response_type", "code")
            appendQueryParameter("v", "1.1.6")
            appendQueryParameter("client_id", "YOUR_APPLE_SERVICE_ID")
            appendQueryParameter("redirect_uri", "https://api.example/app/api/user/v2/callbackApple")
            appendQueryParameter("scope", "email")
            appendQueryParameter("state", state)
            appendQueryParameter("response_mode", "form_post")
        }.build().toString()
        AppleSignInRequest(
            authenticationUri,
            "https://api.example/app/api/user/v2/callbackApple",
            state
        )
    }
    /**
     * Keeps the open Apple dialog so onCallback can dismiss it; each Apple tap replaces it with a
     * new Dialog.
     */
    private var webViewDialog: Dialog? = null

    @Inject
    lateinit var userRepos: UserRepository

    override fun onViewCreated(view: View) {
        binding.apply {

            btnEmail.setOnClickListener {
                findNavController().navigate(R.id.dialogEmailSheet)
            }
            btnApple.setOnClickListener {
                webViewDialog = Dialog(
                    requireContext(),
                    android.R.style.Theme_Translucent_NoTitleBar
                ).apply {
                    // The view gets the request and a reference to onCallback, which receives the
                    // success code or the failure.
                    setContentView(
                        SignInWithAppleView(
                            requireContext(),
                            authenticationAttempt,
                            this@AccessProfileSheet::onCallback
                        )
                    )
                }.also { it.show() }
            }
            btnGoogle.setOnClickListener {
                signInLauncher.launch(googleSignInClient.signInIntent)
            }
            tvTerms.apply {
                text = Html.fromHtml(context.getString(R.string.by_continuing_), Html.FROM_HTML_MODE_LEGACY)
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
        // Registers the launcher and creates googleSignInClient, both of which the Google click
        // listener needs.
        startForResult()
    }

    private lateinit var signInLauncher: ActivityResultLauncher<Intent>
    private fun startForResult() {
        // The callback only acts on RESULT_OK, so a cancelled or failed activity result is ignored
        // without any message.
        signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result ->
                if (result.resultCode == RESULT_OK) {
                    // The task is read synchronously; the account is taken only if it already
                    // succeeded, otherwise an ApiException's status code and message are shown.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                    if (task.isSuccessful) {
                        val account = task.getResult(ApiException::class.java)
                        // The account's ID token is passed to the backend as a Google social
                        // login.
                        account?.let { doLogin(SocialEnum.Google(it.idToken!!)) }
                    } else (task.exception as? ApiException)?.let {
                        context?.showShortMessage("Status code: ${it.statusCode}\n${it.localizedMessage}")
                    }
                }
            }
        )
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID")
            .build()
        googleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
        // Clears any cached Google account, so the next sign-in intent shows the account picker
        // instead of reusing the previous choice.
        googleSignInClient.signOut()
    }
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Handles the result from SignInWithAppleView: a failure shows its message, and a success
     * sends the authorization code to doLogin.
     */
    private fun onCallback(result: SignInWithAppleResult) {
        when (result) {
            is SignInWithAppleResult.Failure -> {
                context?.showShortMessage(result.error.localizedMessage)
            }
            is SignInWithAppleResult.Success -> {
                doLogin(SocialEnum.Apple(result.code))
            }
        }
        // Runs on both branches, so the web dialog closes whatever the outcome.
        webViewDialog?.dismiss()
    }

    /**
     * Runs the repository login flow with a loading dialog around it, tied to the view lifecycle
     * so collection stops when the view is destroyed.
     */
    private fun doLogin(social: SocialEnum) {
        userRepos.login(social)
            .onStart {
                // The class name doubles as the fragment tag, and onCompletion looks the dialog up
                // by that tag to dismiss it after success, error or cancellation.
                LoadingDialogFragment().show(childFragmentManager, AccessProfileSheet::class.java.simpleName)
            }.onCompletion {
                (childFragmentManager.findFragmentByTag(AccessProfileSheet::class.java.simpleName) as? LoadingDialogFragment)?.dismiss()
            }.catch {
                // Reports upstream errors without emitting anything, so onEach does not run after
                // a failure.
                context?.showShortMessage(it.localizedMessage)
            }.onEach { isLoggedIn ->
                isLoggedIn.takeIf { it }?.let {
                    LaunchingActivity.start(requireContext())
                } ?: findNavController().popBackStack()
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
