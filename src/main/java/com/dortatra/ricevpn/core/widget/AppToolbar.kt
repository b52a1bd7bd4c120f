/*
 * A RelativeLayout that inflates its toolbar binding into itself and then applies the left icon,
 * title and right icon from styled XML attributes. The right button stays hidden unless a right
 * drawable is given or a right click listener is set. Callers then attach click listeners or
 * replace the title at runtime.
 */
package com.dortatra.ricevpn.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.databinding.AppToolbarBinding

/**
 * Custom toolbar component with left and right buttons and a title
 */
class AppToolbar(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Declared before init, so the binding exists when setupAttrs runs.
     */
    private val binding = AppToolbarBinding.inflate(LayoutInflater.from(context),this)

    init {
        setupAttrs(attrs)
    }

    /**
     * Bind callback
     */
    fun setOnLeftButtonClick(callback: OnClickListener) = binding.btnLeft.setOnClickListener(callback)
    fun setOnRightButtonClick(callback: OnClickListener) {
        binding.btnRight.apply {
            // Attaching a listener shows the right button even if the missing attribute hid it.
            visibility = VISIBLE
            setOnClickListener(callback)
        }
    }

    fun setTitleToolbar(resId: Int) = binding.tvToolbar.setText(resId)
    fun setTitleToolbar(title: String) {
        binding.tvToolbar.text = title
    }

    private fun setupAttrs(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.AppToolbar).run {
            // Applied only when present, so the layout's default icon is otherwise kept.
            getDrawable(R.styleable.AppToolbar_tb_left)?.let(binding.btnLeft::setImageDrawable)
            // An absent attribute gives null, leaving the title empty.
            binding.tvToolbar.text = getText(R.styleable.AppToolbar_tb_title)

            getDrawable(R.styleable.AppToolbar_tb_right).let { drawable ->
                binding.btnRight.run {
                    setImageDrawable(drawable)
                    visibility = if (drawable != null) VISIBLE else GONE
                }
            }

            // The TypedArray must be recycled after reading and not used afterwards.
            recycle()
        }
    }
}
