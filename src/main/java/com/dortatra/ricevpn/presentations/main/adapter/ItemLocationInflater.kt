/*
 * Builds the location item binding from item_location, looking up btn_favorite, img_flag,
 * img_left, img_overlay, img_right and tv_title in that order beneath a LinearLayout root. Each
 * lookup runs only if the previous one succeeded, and the first missing view ends the chain with a
 * NullPointerException naming its resource.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.dortatra.ricevpn.R
import androidx.viewbinding.ViewBindings
import com.dortatra.ricevpn.databinding.ItemLocationBinding

// Inflates a location item and reports the first required child view that is missing.
internal object ItemLocationInflater : (LayoutInflater, ViewGroup?, Boolean) -> ItemLocationBinding {
    override fun invoke(
        inflater: LayoutInflater,
        group: ViewGroup?,
        attachToParent: Boolean
    ): ItemLocationBinding {
        // Inflated without attaching so the layout root itself comes back; attachToParent true
        // adds it to the group afterwards and requires the group to be non-null.
        val rootView: View = inflater.inflate(R.layout.item_location, group, false)
        if (attachToParent) {
            group!!.addView(rootView)
        }
        // id ends on the lookup that failed: if btn_favorite is missing it stays btn_favorite, and
        // if only tv_title is missing the innermost branch sets it to tv_title.
        var id = R.id.btn_favorite
        val btnFavorite = ViewBindings.findChildViewById<View>(rootView, id) as ImageButton?
        if (btnFavorite != null) {
            val imgFlagId = R.id.img_flag
            val imgFlag = ViewBindings.findChildViewById<View>(rootView, imgFlagId) as ImageView?
            if (imgFlag != null) {
                val imgLeftId = R.id.img_left
                val imgLeft = ViewBindings.findChildViewById<View>(rootView, imgLeftId) as ImageView?
                if (imgLeft != null) {
                    val imgOverlayId = R.id.img_overlay
                    val imgOverlay = ViewBindings.findChildViewById<View>(rootView, imgOverlayId) as ImageView?
                    if (imgOverlay != null) {
                        val imgRightId = R.id.img_right
                        // img_right is cast to RadioButton, not ImageView; a child of another type
                        // with this ID throws ClassCastException instead of the missing-view
                        // error.
                        val imgRight = ViewBindings.findChildViewById<View>(rootView, imgRightId) as RadioButton?
                        if (imgRight != null) {
                            val tvTitleId = R.id.tv_title
                            val tvTitle = ViewBindings.findChildViewById<View>(rootView, tvTitleId) as TextView?
                            if (tvTitle != null) {
                                return ItemLocationBinding(
                                    rootView as LinearLayout,
                                    btnFavorite,
                                    imgFlag,
                                    imgLeft,
                                    imgOverlay,
                                    imgRight,
                                    tvTitle
                                )
                            }
                            id = tvTitleId
                        } else {
                            id = imgRightId
                        }
                    } else {
                        id = imgOverlayId
                    }
                } else {
                    id = imgLeftId
                }
            } else {
                id = imgFlagId
            }
        }
        val resourceName = rootView.getResources().getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
