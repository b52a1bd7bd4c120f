/*
 * Bottom sheet that gives its cancel and exit buttons each an ExitAppClickListener holding this
 * sheet, with 0 for cancel and 1 for exit; SheetExitAppInflater supplies the binding.
 */
package com.dortatra.ricevpn.presentations.main

import android.view.View
import com.dortatra.ricevpn.core.base.BaseBottomSheet
import com.dortatra.ricevpn.databinding.SheetExitAppBinding

class ExitAppSheet : BaseBottomSheet<SheetExitAppBinding>(SheetExitAppInflater) {
    companion object {
        const val DEFAULT_VALUE: Int = 0x0
    }

    override fun onViewCreated(view: View) {
        requireBinding().btnCancel.setOnClickListener(ExitAppClickListener(this, 0))
        requireBinding().btnExit.setOnClickListener(ExitAppClickListener(this, 1))
    }
}
