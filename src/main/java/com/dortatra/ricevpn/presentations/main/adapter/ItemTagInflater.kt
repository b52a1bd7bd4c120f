package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.databinding.ItemTagBinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewbinding.ViewBindings
import com.dortatra.ricevpn.R

// ItemTagBinding.inflate, as a function object; not a FunctionReferenceImpl, whose raw
// KFunction type clashes with the typed Function3.
internal class ItemTagInflater :
    Function3<LayoutInflater, ViewGroup?, Boolean, ItemTagBinding> {

    override fun invoke(inflater: LayoutInflater, group: ViewGroup?, attachToParent: Boolean): ItemTagBinding {
        // Not attached during inflation; attached below only when attachToParent is true, and group
        // must then be non-null.
        val root: View = inflater.inflate(R.layout.item_tag, group, false)
        if (attachToParent) group!!.addView(root)
        // A missing view throws NullPointerException carrying the resource name of id, so id must
        // be set before each lookup.
        var id = R.id.img_icon
        val imgIcon = ViewBindings.findChildViewById<View>(root, id) as ImageView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        id = R.id.tv_count
        val tvCount = ViewBindings.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        id = R.id.tv_title
        // The cast throws ClassCastException unless item_tag's root is a LinearLayout.
        return ItemTagBinding(
            root as LinearLayout,
            imgIcon,
            tvCount,
            ViewBindings.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        )
    }

    companion object {
        @JvmField
        val INSTANCE = ItemTagInflater()
    }
}
