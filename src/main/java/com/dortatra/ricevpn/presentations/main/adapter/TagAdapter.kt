/*
 * Lists Tag items diffed by TagDiff and forwards a tapped tag to the constructor callback.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.dortatra.ricevpn.core.base.BaseViewHolder
import com.dortatra.ricevpn.data.model.Tag
import com.dortatra.ricevpn.databinding.ItemTagBinding

/** The server tags; a tap hands the tag on. */
class TagAdapter(private val onItemClick: (Tag) -> Unit) : ListAdapter<Tag, TagAdapter.TagViewHolder>(TagDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TagViewHolder(parent).apply { onItemSelected = onItemClick }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) = holder.bind(getItem(position))

    class TagViewHolder(parent: ViewGroup) :
        BaseViewHolder<ItemTagBinding, Tag>(ItemTagInflater.INSTANCE, parent, false) {
        override fun bind(data: Tag) {
            binding.tvTitle.text = data.name
            // Set again on each bind so a recycled view reports the tag it now shows.
            binding.root.setOnClickListener { onItemSelected?.invoke(data) }
        }
    }

    private object TagDiff : DiffUtil.ItemCallback<Tag>() {
        override fun areItemsTheSame(oldItem: Tag, newItem: Tag) = oldItem.id == newItem.id
        /**
         * Same id counts as the same tag, so a renamed tag is rebound in place instead of removed
         * and inserted.
         */
        override fun areContentsTheSame(oldItem: Tag, newItem: Tag) = oldItem == newItem
    }
}
