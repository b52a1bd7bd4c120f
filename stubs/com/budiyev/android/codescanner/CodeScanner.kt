// Stand-in for the code-scanner library's CodeScanner (a camera device, not served here): it holds
// the decode callback and a preview that runs only while started with the camera permission held;
// a decoded text is handed in through CodeScannerView.decode.
package com.budiyev.android.codescanner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

fun interface DecodeCallback {
    fun onDecoded(text: String)
}

class CodeScanner(private val context: Context, view: CodeScannerView) {

    private var callback: DecodeCallback? = null

    var isPreviewActive = false
        private set

    init {
        view.scanner = this
    }

    fun setDecodeCallback(callback: DecodeCallback) {
        this.callback = callback
    }

    /** Starts the preview; without the camera permission the camera cannot open and nothing starts. */
    fun startPreview() {
        isPreviewActive = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /** Stops the preview and releases the camera. */
    fun releaseResources() {
        isPreviewActive = false
    }

    internal fun decoded(text: String) {
        // Only a running preview sees codes; it stops after one (the dialog restarts it on Back).
        if (!isPreviewActive) return
        isPreviewActive = false
        callback?.onDecoded(text)
    }
}
