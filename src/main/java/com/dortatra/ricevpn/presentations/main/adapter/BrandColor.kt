package com.dortatra.ricevpn.presentations.main.adapter

import com.dortatra.ricevpn.R

internal class BrandColor(private val holder: LocationsViewHolder) : () -> Int {
    /**
     * This is evaluated on every call with the context of the holder's root view; nothing is
     * cached.
     */
    override fun invoke(): Int = w.d_2.a(
        holder.binding.root.context,
        R.color.brand_secondary
    )
}
