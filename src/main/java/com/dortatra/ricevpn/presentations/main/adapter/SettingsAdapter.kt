/*
 * Renders a list of SettingType entries, picking the header or row layout from each entry's
 * viewType and diffing submitted lists with SettingType.diff. Rows read the adapter's userInfo to
 * fill their content text and report taps through navigateToSetting; headers only show a title.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseViewHolder
import com.dortatra.ricevpn.data.model.UserInfo
import com.dortatra.ricevpn.databinding.ItemSettingHeaderBinding
import com.dortatra.ricevpn.databinding.ItemSettingRowBinding

/** The profile's settings list: section headers (view type 0) and rows (1) that call [navigateToSetting]. */
class SettingsAdapter(
    private val userInfo: UserInfo,
    private val navigateToReferFriend: () -> Unit,
    private val navigateToUpgrade: () -> Unit,
    private val navigateToSetting: (SettingType) -> Unit,
) : ListAdapter<SettingType, BaseViewHolder<*, SettingType>>(SettingType.diff) {

    /**
     * The entry itself decides its layout; onCreateViewHolder maps 0 to a header and every other
     * value to a row.
     */
    override fun getItemViewType(position: Int) = getItem(position).viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*, SettingType> =
        if (viewType == 0) HeaderViewHolder(parent) else RowViewHolder(parent)

    override fun onBindViewHolder(holder: BaseViewHolder<*, SettingType>, position: Int) = holder.bind(getItem(position))

    private class HeaderViewHolder(parent: ViewGroup) :
        BaseViewHolder<ItemSettingHeaderBinding, SettingType>(ItemSettingHeaderInflater, parent, false) {
        override fun bind(data: SettingType) = binding.root.setText(data.title)
    }

    /**
     * Inner so bind can reach the enclosing adapter's userInfo and navigateToSetting.
     */
    private inner class RowViewHolder(parent: ViewGroup) :
        BaseViewHolder<ItemSettingRowBinding, SettingType>(ItemSettingRowInflater, parent, false) {
        override fun bind(data: SettingType) {
            binding.root.setBackgroundResource(data.backgroundItem)
            binding.tvTitle.setText(data.title)
            // Exactly one of the content text and the right arrow is visible: content rows show
            // text, the rest show the arrow.
            binding.tvContent.isVisible = data.contentVisibility
            binding.imgRight.isVisible = !data.contentVisibility
            binding.tvContent.text = when (data) {
                // A null email shows as empty text, and entries other than Email and Account get
                // empty content.
                SettingType.Email -> userInfo.email.orEmpty()
                SettingType.Account -> binding.root.context.getString(
                    if (userInfo.isPremium) R.string.account_premium else R.string.account_free
                )
                else -> ""
            }
            // Set again on every bind, so a recycled row reports the entry it now shows.
            binding.root.setOnClickListener { navigateToSetting(data) }
        }
    }
}
