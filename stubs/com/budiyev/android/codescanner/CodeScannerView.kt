// Stand-in for the code-scanner library's CodeScannerView (the camera preview): a plain view that
// hands a decoded text to the CodeScanner attached to it.
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CodeScannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    internal var scanner: CodeScanner? = null

    /** What the camera would do on seeing a QR code: the code's text reaches the scanner. */
    fun decode(text: String) {
        scanner?.decoded(text)
    }
}
