/*
 * Resolves the color_background_item color through the holder's root view context each time it is
 * invoked.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import androidx.core.content.ContextCompat
import com.dortatra.ricevpn.R

internal class BackgroundItemColor(private val holder: LocationsViewHolder) : () -> Int {
    override fun invoke(): Int = ContextCompat.getColor(
        holder.binding.root.context,
        R.color.color_background_item
    )
}
