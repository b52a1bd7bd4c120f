/*
 * Fills a bottom sheet's title, message and two button labels from the constructor strings once
 * its view exists, then wires the buttons.
 */
package com.dortatra.ricevpn.presentations.main.tab

import android.view.View
import com.dortatra.ricevpn.core.base.BaseBottomSheet
import com.dortatra.ricevpn.databinding.SheetGeneralBinding

/** A confirmation sheet: the top button dismisses it, the bottom one calls [confirmListener]. */
class GeneralBottomSheetDialog(
    private val title: String = "",
    private val message: String = "",
    private val topBtnText: String = "",
    private val bottomBtnText: String = ""
) : BaseBottomSheet<SheetGeneralBinding>(SheetGeneralBinding::inflate) {

    /**
     * Defaults to dismissing, so until a caller sets it both buttons only close the sheet; the
     * sheet is passed in so the listener can dismiss it.
     */
    var confirmListener: (GeneralBottomSheetDialog) -> Unit = { it.dismiss() }

    override fun onViewCreated(view: View) {
        binding.tvTitle.text = title
        binding.tvMessage.text = message
        binding.btnTop.text = topBtnText
        binding.btnBottom.text = bottomBtnText
        binding.btnTop.setOnClickListener { dismiss() }
        binding.btnBottom.setOnClickListener { confirmListener(this) }
    }

    companion object {
        const val TAG = "GeneralBottomSheetDialog"
    }
}
