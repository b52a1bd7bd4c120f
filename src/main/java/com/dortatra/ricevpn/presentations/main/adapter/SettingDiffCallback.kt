package com.dortatra.ricevpn.presentations.main.adapter

import androidx.recyclerview.widget.DiffUtil

/** Compares setting rows; a row is its SettingType entry, so an entry is the same item and content. */
internal class SettingDiffCallback(private val kind: Int) : DiffUtil.ItemCallback<SettingType>() {
    override fun areItemsTheSame(oldItem: SettingType, newItem: SettingType) = oldItem == newItem

    override fun areContentsTheSame(oldItem: SettingType, newItem: SettingType) = oldItem == newItem
}
