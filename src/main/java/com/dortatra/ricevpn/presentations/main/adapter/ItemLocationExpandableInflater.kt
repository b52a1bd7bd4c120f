/*
 * Builds the expandable location item binding from item_location_expandable, checking img_left,
 * img_right, rv_servers and tv_title in that order under a CardView root. Each lookup runs only
 * after the previous one succeeded, so the first missing view stops the chain and its ID is
 * reported in the thrown NullPointerException.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dortatra.ricevpn.R
import androidx.viewbinding.ViewBindings
import com.dortatra.ricevpn.databinding.ItemLocationExpandableBinding

// Inflates an expandable location item and reports the first required child view that is missing.
internal object ItemLocationExpandableInflater :
    (LayoutInflater, ViewGroup?, Boolean) -> ItemLocationExpandableBinding {
    override fun invoke(
        inflater: LayoutInflater,
        group: ViewGroup?,
        attachToParent: Boolean
    ): ItemLocationExpandableBinding {
        // Inflated detached so the result is the item root; it is added to the group only on
        // request, and a null group then fails at the !!.
        val rootView: View = inflater.inflate(R.layout.item_location_expandable, group, false)
        if (attachToParent) {
            group!!.addView(rootView)
        }
        // id begins at img_left and each else branch overwrites it with the ID whose lookup
        // returned null: with img_left and img_right found but rv_servers missing, it ends as
        // rv_servers.
        var id = R.id.img_left
        val imgLeft = ViewBindings.findChildViewById<View>(rootView, id) as ImageView?
        if (imgLeft != null) {
            val imgRightId = R.id.img_right
            val imgRight = ViewBindings.findChildViewById<View>(rootView, imgRightId) as ImageView?
            if (imgRight != null) {
                val rvServersId = R.id.rv_servers
                val rvServers = ViewBindings.findChildViewById<View>(rootView, rvServersId) as RecyclerView?
                if (rvServers != null) {
                    val tvTitleId = R.id.tv_title
                    val tvTitle = ViewBindings.findChildViewById<View>(rootView, tvTitleId) as TextView?
                    if (tvTitle != null) {
                        // The root must be a CardView or this cast throws ClassCastException.
                        return ItemLocationExpandableBinding(
                            rootView as CardView,
                            imgLeft,
                            imgRight,
                            rvServers,
                            tvTitle
                        )
                    }
                    id = tvTitleId
                } else {
                    id = rvServersId
                }
            } else {
                id = imgRightId
            }
        }
        val resourceName = rootView.getResources().getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
