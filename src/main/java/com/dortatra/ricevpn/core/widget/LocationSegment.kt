/*
 * Provides a two-button toggle between locations and static IP that keeps exactly one of the two
 * buttons checked. A click on either button sets the state and then passes it to
 * onLocationSegmentChecked, which must be assigned before the first click.
 * setLocationSegmentChecked changes the state from code without calling that callback.
 */
package com.dortatra.ricevpn.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.dortatra.ricevpn.databinding.SegmentLocationBinding

class LocationSegment(context: Context, attributeSet: AttributeSet?) :
    LinearLayout(context, attributeSet) {

    val binding: SegmentLocationBinding =
        SegmentLocationBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Starts out with the locations button checked.
     */
    private var checked = true

    lateinit var onLocationSegmentChecked: (Boolean) -> Unit

    companion object {
        const val DEFAULT = 0
    }

    init {
        binding.btnLocations.setOnClickListener {
            setLocationsSegmentChecked(true)
            // The callback receives true when locations is chosen and false when static IP is
            // chosen.
            onLocationSegmentChecked.invoke(checked)
        }
        binding.btnStaticIp.setOnClickListener {
            setLocationsSegmentChecked(false)
            onLocationSegmentChecked.invoke(checked)
        }
        binding.btnLocations.isChecked = checked
        binding.btnStaticIp.isChecked = !checked
    }

    private fun setLocationsSegmentChecked(checked: Boolean) {
        this.checked = checked
        binding.btnLocations.isChecked = checked
        binding.btnStaticIp.isChecked = !this.checked
    }

    fun setLocationSegmentChecked(checked: Boolean) {
        setLocationsSegmentChecked(checked)
    }
}
