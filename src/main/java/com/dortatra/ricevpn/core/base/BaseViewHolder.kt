/*
 * Base RecyclerView holder that keeps a view binding; subclasses fill it in bind and may call
 * onItemSelected.
 */
package com.dortatra.ricevpn.core.base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseViewHolder<VB : ViewBinding, T>(val binding: VB) : RecyclerView.ViewHolder(binding.root) {

    constructor(
        inflater: (LayoutInflater, ViewGroup?, Boolean) -> VB,
        parent: ViewGroup?,
        attachToParent: Boolean
    ) : this(inflater(LayoutInflater.from(parent!!.context), parent, attachToParent))

    var onItemSelected: ((T) -> Unit)? = null

    abstract fun bind(data: T)
}
