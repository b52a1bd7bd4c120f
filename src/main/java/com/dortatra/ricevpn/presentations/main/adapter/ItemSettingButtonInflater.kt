/*
 * Builds the setting button binding from item_setting_button, whose whole layout is one TextView
 * root, so no child lookups are needed.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.databinding.ItemSettingButtonBinding

internal object ItemSettingButtonInflater :
    (LayoutInflater, ViewGroup?, Boolean) -> ItemSettingButtonBinding {
    override fun invoke(
        inflater: LayoutInflater,
        group: ViewGroup?,
        attachToParent: Boolean
    ): ItemSettingButtonBinding {
        // Inflated detached and added to the group only on request; the root is cast to TextView,
        // and any other root type throws ClassCastException.
        val rootView: View? = inflater.inflate(R.layout.item_setting_button, group, false)
        if (attachToParent) {
            group!!.addView(rootView)
        }
        if (rootView == null) {
            throw NullPointerException("rootView")
        }
        return ItemSettingButtonBinding(rootView as TextView)
    }
}
