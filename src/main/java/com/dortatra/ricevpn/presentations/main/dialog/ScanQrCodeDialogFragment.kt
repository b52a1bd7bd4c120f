/*
 * Runs a QR code scanner in a dialog after getting the camera permission, and hands each decoded
 * result to ScanQrCodeViewModel. The view model's state step picks which ViewAnimator page is
 * shown: page 0 is the live scanner, and step 1 releases the camera and shows a confirmation
 * title. Back returns to the scanner and restarts the preview if the camera is granted, and
 * confirm sends ScanQrAction.ScanQrCode. When the view model emits ScanQrCodeCompleted, the dialog
 * closes and the MainViewModel scoped to main_nav_graph receives QrCodeScanFinished.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.budiyev.android.codescanner.CodeScanner
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseDialogFragment
import com.dortatra.ricevpn.core.base.BaseError
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.extension.mapProperty
import com.dortatra.ricevpn.core.permission.PermissionDeferred
import com.dortatra.ricevpn.core.permission.PermissionResult
import com.dortatra.ricevpn.databinding.DialogScanQrCodeBinding
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.QrCodeScanFinished
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ScanQrCodeDialogFragment :
    BaseDialogFragment<DialogScanQrCodeBinding>(DialogScanQrCodeBinding::inflate) {

    private val scanQrCodeViewModel: ScanQrCodeViewModel by viewModels()
    /**
     * Scoped to main_nav_graph, so every destination in that graph that asks for it gets this same
     * instance.
     */
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels<MainViewModel>(R.id.main_nav_graph)

    /**
     * onPause and onResume use this, so it must be assigned in setupViews before the fragment
     * first resumes.
     */
    private lateinit var codeScanner: CodeScanner

    companion object {
        private const val SCANNER_PAGE_INDEX = 0
    }

    override val viewModel: BaseViewModel get() = scanQrCodeViewModel

    override fun onPause() {
        super.onPause()
        // The camera is only touched while page 0 is shown, because updateStep has already
        // released it on the confirmation page.
        if (binding.viewAnimator.displayedChild == SCANNER_PAGE_INDEX) {
            codeScanner.releaseResources()
        }
    }

    override fun onResume() {
        super.onResume()
        if (binding.viewAnimator.displayedChild == SCANNER_PAGE_INDEX) {
            codeScanner.startPreview()
        }
    }

    override fun handleError(error: BaseError) {
        super.handleError(error)
        // After the base handling, any error from the view model closes the dialog.
        findNavController().navigateUp()
    }

    override fun setupViews(view: View) {

        binding.toolbar.setOnLeftButtonClick {
            findNavController().navigateUp()
        }


        codeScanner = CodeScanner(requireActivity(), binding.scannerView).apply {
            setDecodeCallback {
                // Only forwards the decoded result; the page switch happens later, through the
                // step collected from state.
                scanQrCodeViewModel.onQrCodeScanned(it)
            }
        }

        binding.scannerView.setOnClickListener {
        }

        binding.btnBack.setOnClickListener {
            binding.toolbar.setTitleToolbar(getString(R.string.scan_qrCode))
            // The camera check guards codeScanner.startPreview() in case the permission was never
            // granted.
            binding.viewAnimator.displayedChild = SCANNER_PAGE_INDEX
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                codeScanner.startPreview()
            }
        }

        binding.btnConfirm.setOnClickListener {
            scanQrCodeViewModel.accept(ScanQrAction.ScanQrCode)
        }

        // Runs on the view lifecycle scope, so the await below is cancelled if the view is
        // destroyed while the permission request is still open.
        viewLifecycleScope.launch {
            val activity = requireActivity()
            val permissions = arrayOf(Manifest.permission.CAMERA)
            // Headless fragment that performs the runtime permission request
            val permissionDeferred = PermissionDeferred()
            // commitNow attaches the fragment right away, so the
            // permissionDeferred.requireActivity() call below has an activity to return.
            activity.supportFragmentManager.beginTransaction()
                .add(permissionDeferred, permissionDeferred.tag)
                .commitNow()
            // With only CAMERA requested, this list is either empty or holds just CAMERA.
            val notGranted = permissions.filter {
                ContextCompat.checkSelfPermission(
                    permissionDeferred.requireActivity(),
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }
            // If the permission is already held, the result is completed here and the helper is
            // removed, so no system prompt is shown.
            if (notGranted.isEmpty()) {
                permissionDeferred.deferredGrant.complete(PermissionResult.GRANTED)
                permissionDeferred.removeFragment()
            } else {
                permissionDeferred.permissionLauncher.launch(permissions.toList().toTypedArray())
            }
            // Suspends until deferredGrant is completed, either by the branch above or by the
            // permission request.
            val result = permissionDeferred.deferredGrant.await()
            // Only a granted camera starts the preview; a plain denial leaves it off.
            if (result == PermissionResult.DENIED_PERMANENTLY) {
                // Send the user to the app's system settings to grant the camera permission
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
            } else if (result == PermissionResult.GRANTED) {
                codeScanner.startPreview()
            }
        }

        // Each emitted step value goes to updateStep.
        scanQrCodeViewModel.state.mapProperty(ScanQrCodeState::step)
            .onEach { step ->
                updateStep(step)
            }.launchIn(viewLifecycleScope)

        scanQrCodeViewModel.events.filterIsInstance<ScanQrCodeCompleted>().onEach {
            // Navigates up first, then posts QrCodeScanFinished to the shared MainViewModel.
            findNavController().navigateUp()
            mainViewModel.onEvent(QrCodeScanFinished)
        }.launchIn(viewLifecycleScope)
    }


    private fun updateStep(step: Int) {
        // The step is used directly as the ViewAnimator child index, so it must be a valid page: 0
        // is the scanner and 1 is confirmation.
        binding.viewAnimator.displayedChild = step
        when (step) {
            1 -> {
                codeScanner.releaseResources()
                binding.toolbar.setTitleToolbar("Confirmation")
            }
        }
    }

}
