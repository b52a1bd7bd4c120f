/*
 * Builds the settings row binding from item_setting_row, finding img_right, tv_content and
 * tv_title in that order beneath a FrameLayout root, and naming the first missing one in the
 * thrown exception.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.databinding.ItemSettingRowBinding

// Inflates a settings row and reports the first required child view that is missing.
internal object ItemSettingRowInflater : (LayoutInflater, ViewGroup?, Boolean) -> ItemSettingRowBinding {
    override fun invoke(
        inflater: LayoutInflater,
        group: ViewGroup?,
        attachToParent: Boolean
    ): ItemSettingRowBinding {
        // Inflated detached so the layout root is returned; it is added to the group only when
        // attachToParent is true, which then requires a non-null group.
        val rootView: View = inflater.inflate(R.layout.item_setting_row, group, false)
        if (attachToParent) {
            group!!.addView(rootView)
        }
        // id moves to a later lookup only when that lookup fails: with img_right and tv_content
        // found but tv_title missing, id becomes tv_title before the throw.
        var id = R.id.img_right
        val imgRight = ViewBindings.findChildViewById<View>(rootView, id) as ImageView?
        if (imgRight != null) {
            val tvContentId = R.id.tv_content
            val tvContent = ViewBindings.findChildViewById<View>(rootView, tvContentId) as TextView?
            if (tvContent != null) {
                val tvTitleId = R.id.tv_title
                val tvTitle = ViewBindings.findChildViewById<View>(rootView, tvTitleId) as TextView?
                if (tvTitle != null) {
                    return ItemSettingRowBinding(
                        rootView as FrameLayout,
                        imgRight,
                        tvContent,
                        tvTitle
                    )
                }
                id = tvTitleId
            } else {
                id = tvContentId
            }
        }
        val resourceName = rootView.getResources().getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
