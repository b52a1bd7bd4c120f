/*
 * Base for bottom sheets that inflates a view binding through the given function and clears it
 * when the view is destroyed.
 */
package com.dortatra.ricevpn.core.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheet<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : BottomSheetDialogFragment() {

    private var _binding: VB? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    val binding: VB get() = checkNotNull(_binding) { "binding used outside the view's life" }

    fun requireBinding(): VB = binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets subclasses override the one-argument hook without calling super.
        onViewCreated(view)
    }

    open fun onViewCreated(view: View) {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the sheet from holding destroyed views.
        _binding = null
    }
}

typealias ViewBindingBottomSheet<VB> = BaseBottomSheet<VB>
