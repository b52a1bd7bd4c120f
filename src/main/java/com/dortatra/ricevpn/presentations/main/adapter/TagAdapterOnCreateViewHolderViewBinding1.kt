package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.databinding.ItemTagBinding as TagItemBinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewbinding.ViewBindings as d_2
import com.dortatra.ricevpn.R

import kotlin.Function3 as ThreeArgFunction

// ItemTagBinding.inflate, as a function object; not a FunctionReferenceImpl, whose raw
// KFunction type clashes with the typed ThreeArgFunction.
internal class TagAdapterOnCreateViewHolderViewBinding1 :
    ThreeArgFunction<LayoutInflater, ViewGroup?, Boolean, TagItemBinding> {

    override fun invoke(p0: LayoutInflater, p1: ViewGroup?, p2: Boolean): TagItemBinding {
        // Not attached during inflation; attached below only when p2 is true, and p1 must then be
        // non-null.
        val root: View = p0.inflate(R.layout.item_tag, p1, false)
        if (p2) p1!!.addView(root)
        // A missing view throws NullPointerException carrying the resource name of id, so id must
        // be set before each lookup.
        var id = R.id.img_icon
        val imgIcon = d_2.findChildViewById<View>(root, id) as ImageView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        id = R.id.tv_count
        val tvCount = d_2.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        id = R.id.tv_title
        // The cast throws ClassCastException unless item_tag's root is a LinearLayout.
        return TagItemBinding(
            root as LinearLayout,
            imgIcon,
            tvCount,
            d_2.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        )
    }

    companion object {
        @JvmField
        val INSTANCE = TagAdapterOnCreateViewHolderViewBinding1()
    }
}
