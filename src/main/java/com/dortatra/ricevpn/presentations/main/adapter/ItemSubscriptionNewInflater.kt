/*
 * Inflates the item_subscription_new layout and wraps it in an ItemSubscriptionNewBinding, offered
 * as a three-argument callable through the shared INSTANCE. invoke inflates without attaching,
 * adds the root to the parent if asked, then looks up four required TextViews by ID. If any is
 * absent, it throws NullPointerException naming that resource. The root must be a LinearLayout or
 * the cast throws ClassCastException.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.databinding.ItemSubscriptionNewBinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewbinding.ViewBindings
import com.dortatra.ricevpn.R

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 3 and the signature string tie this callable to
 * ItemSubscriptionNewBinding.inflate(LayoutInflater, ViewGroup, Boolean).
 */
internal class ItemSubscriptionNewInflater :
    FunctionReferenceImpl(
        3,
        ItemSubscriptionNewBinding::class.java,
        "inflate",
        "inflate(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Z)Lcom/dortatra/ricevpn/databinding/ItemSubscriptionNewBinding;",
        0
    ), Function3<LayoutInflater, ViewGroup?, Boolean, Any?> {

    override fun invoke(inflater: LayoutInflater, group: ViewGroup?, attachToParent: Boolean): ItemSubscriptionNewBinding {
        // attachToRoot is false so the parent only supplies layout params; the next line attaches
        // the view when attachToParent is true.
        val root = inflater.inflate(R.layout.item_subscription_new, group, false)
        // If attachToParent is true, group must be non-null or this throws NullPointerException.
        if (attachToParent) group!!.addView(root)
        // id is reassigned before each lookup, so each error message reports the resource name of
        // the view that was missing.
        var id = R.id.tv_label
        val tvLabel = ViewBindings.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        id = R.id.tv_name
        val tvName = ViewBindings.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        id = R.id.tv_per_month
        val tvPerMonth = ViewBindings.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        // The fourth lookup runs inside the constructor call, so a binding is returned only when
        // all four views were found.
        id = R.id.tv_price
        return ItemSubscriptionNewBinding(
            root as LinearLayout,
            tvLabel,
            tvName,
            tvPerMonth,
            ViewBindings.findChildViewById<View>(root, id) as TextView? ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))
        )
    }

    companion object {
        @JvmField
        val INSTANCE = ItemSubscriptionNewInflater()
    }
}
