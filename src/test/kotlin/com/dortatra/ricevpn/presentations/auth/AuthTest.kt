/*
 * Tests the sign-in screens of the auth navigation graph against the shared stub server. The graph
 * is hosted by a NavHostFragment added over a MainActivity's content. Each test first idles the
 * looper so the start destination, AccessProfileSheet, is shown. It then goes through the sheet's
 * buttons to the email OTP page, the Apple web dialog or the Google result, and waits until the
 * repository's userInfoFlow carries the signed-in email. The QR test builds a second host on the
 * main graph, started at the scan dialog, to check the camera request, the scans and the
 * confirmation.
 */
package com.dortatra.ricevpn.presentations.auth

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ViewAnimator
import androidx.navigation.fragment.NavHostFragment
import com.budiyev.android.codescanner.CodeScannerView
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.data.model.SocialEnum
import com.dortatra.ricevpn.presentations.main.LoginSuccessEvent
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.dialog.ScanQrCodeDialogFragment
import com.dortatra.ricevpn.presentations.MainActivity
import com.dortatra.ricevpn.stub.RestServerStub
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.flow.first
import com.dortatra.ricevpn.presentations.main.awaitOffMain
import com.dortatra.ricevpn.presentations.main.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = RestServerStub.startShared()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * commitNow attaches the host at once, so its navController exists when nav is first read.
     */
    private val host = NavHostFragment.create(R.navigation.auth_nav_graph).also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }
    private val nav get() = host.navController

    /**
     * Runs only the tasks already due, without moving the fake clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * single() throws unless exactly one child of type T is present.
     */
    private inline fun <reified T> screen() = host.childFragmentManager.fragments.filterIsInstance<T>().single()
    private fun View.click(id: Int) = requireViewById<View>(id).performClick()
    /**
     * The Apple sign-in shows in a dialog whose content's first child must be a
     * SignInWithAppleView, or the cast throws.
     */
    private fun appleView() =
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SignInWithAppleView
    /**
     * Null until a user has loaded.
     */
    private fun email(sheet: AccessProfileSheet) = sheet.userRepos.userInfoFlow.value?.email

    @Test
    fun accessSheetButtonsOpenEmailAppleAndGoogleAndGoogleSignsIn() {
        idle()
        val sheet = screen<AccessProfileSheet>()
        // The email button navigates to the email sheet; popping returns to the access sheet for
        // the next button.
        sheet.requireView().click(R.id.btn_email)
        assertEquals(R.id.dialogEmailSheet, nav.currentDestination!!.id)
        nav.popBackStack()
        sheet.requireView().click(R.id.btn_apple)
        val web = appleView()
        // The web view's first load is Apple's authorize page.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://appleid.apple.com/auth/authorize"))
        ShadowDialog.getLatestDialog().dismiss()
        sheet.requireView().click(R.id.btn_google)
        // The Google button starts an activity for a result; handing back RESULT_OK with an
        // account under googleSignInAccount must lead to that account's email in the repository.
        val started = shadowOf(activity).nextStartedActivityForResult
        val account = GoogleSignInAccount.zaa("1", "google-demo-token", "google.user@example.com",
            null, null, null, null, 0L, "obfuscated", emptySet())
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor { email(sheet) == "google.user@example.com" }
    }

    @Test
    fun appleRedirectSignsInThroughTheServer() {
        idle()
        val sheet = screen<AccessProfileSheet>()
        sheet.requireView().click(R.id.btn_apple)
        val web = appleView()
        // The state parameter made for this request has to come back on the redirect.
        val state = Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("state")
        val redirect = "https://api.example/app/api/user/v2/callbackApple?code=apple-demo-code&state=$state"
        // An answer that does not echo the request's state is refused.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect.replace("state=", "state=x")))
        idle()
        assertEquals("Apple sign-in: state does not match", ShadowToast.getTextOfLatestToast())
        // The matching redirect is intercepted too, and its code must sign in the Apple user the
        // server holds.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        waitFor { email(sheet) == "apple.user@example.com" }
    }

    @Test
    fun emailOtpRefusesBadInputThenSignsInAndReturnsAResult() {
        idle()
        screen<AccessProfileSheet>().requireView().click(R.id.btn_email)
        idle()
        val page = screen<AccessByOtpFragment>()
        val root = page.requireView()
        val vm = page.createViewModel() as AccessByOtpViewModel
        root.requireViewById<EditText>(R.id.edit_email).setText("not-an-email")
        // Resend with an invalid address only shows the invalid-email toast; no code is requested,
        // so otpData stays null.
        root.click(R.id.btn_resend)
        idle()
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        assertNull(vm.state.value.otpData)

        root.requireViewById<EditText>(R.id.edit_email).setText("rice@example.com")
        root.click(R.id.btn_resend)
        // With a valid address a code is requested, and the animator moves to its second child,
        // the code entry.
        waitFor { root.requireViewById<ViewAnimator>(R.id.view_animator).displayedChild == 1 }
        val otp = root.requireViewById<EditText>(R.id.edit_otp)
        otp.setText("000000")
        root.click(R.id.btn_confirm)
        // Waits for any toast other than the invalid-email one, the reply to this code; the email
        // sheet stays the destination.
        waitFor { ShadowToast.getTextOfLatestToast() != activity.getString(R.string.invalid_email) }
        assertEquals(R.id.dialogEmailSheet, nav.currentDestination!!.id)

        // issuedCode looks up the code the server issued for this request's id, so the correct
        // code is entered.
        otp.setText(server.issuedCode(vm.state.value.otpData!!.id))
        root.click(R.id.btn_confirm)
        // On success the sheet pops back to the access sheet and leaves result true in that
        // entry's saved state handle.
        waitFor { nav.currentDestination!!.id == R.id.accessProfileSheet }
        assertEquals(true, nav.currentBackStackEntry!!.savedStateHandle.get<Boolean>("result"))
    }

    @Test
    fun qrSignInAsksForTheCameraThenVerifiesAndConfirmsTheScannedSessionAndTellsTheMainScreen() {
        idle()
        val repo = screen<AccessProfileSheet>().userRepos
        // The QR flow is run for a signed-in user, so one logs in off the main thread first.
        awaitOffMain { repo.login(SocialEnum.Google("google-demo-token")).first() }
        val qrHost = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, qrHost).commitNow()
        // The main graph is inflated with its start destination changed to the scan dialog, so the
        // dialog opens directly.
        qrHost.navController.graph = qrHost.navController.navInflater.inflate(R.navigation.main_nav_graph)
            .apply { startDestination = R.id.scanQrCodeDialogFragment }
        idle()
        val dialog = qrHost.childFragmentManager.fragments.filterIsInstance<ScanQrCodeDialogFragment>().single()
        // Kept to watch the command the dialog sends to the main screen.
        val main = dialog.mainViewModel as MainViewModel
        // The dialog must ask for exactly the camera permission; granting it and delivering the
        // result lets the scanner start.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        shadowOf(activity.application).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        idle()

        val root = dialog.requireView()
        val page = root.requireViewById<ViewAnimator>(R.id.view_animator)
        // decode hands the scanner a scanned text directly; the page moves to confirmation once
        // that session is handled.
        root.requireViewById<CodeScannerView>(R.id.scanner_view).decode("qr-session-1")
        waitFor { page.displayedChild == 1 }
        // Scan again: a second session reaches the confirmation page too.
        root.click(R.id.btn_back)
        assertEquals(0, page.displayedChild)
        root.requireViewById<CodeScannerView>(R.id.scanner_view).decode("qr-session-2")
        waitFor { page.displayedChild == 1 }
        root.click(R.id.btn_confirm)
        // Confirming emits LoginSuccessEvent on the main view model's uiCommands; replayCache
        // keeps it readable after the emission.
        waitFor { main.uiCommands.replayCache.lastOrNull() == LoginSuccessEvent }
    }
}
