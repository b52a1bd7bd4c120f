/*
 * Shows a settings screen whose toolbar buttons leave it in two ways: the left goes back one step,
 * and the right closes the whole host activity.
 */
package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.databinding.FragmentAboutUsBinding

class AboutUsFragment : BaseFragment<FragmentAboutUsBinding>(FragmentAboutUsBinding::inflate) {

    override val viewModel: BaseViewModel by viewModels()

    override fun onViewCreated(root: View) {
        binding().toolbar.apply {
            setOnLeftButtonClick {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            // Finishes the activity outright, so every fragment it hosts closes too.
            setOnRightButtonClick {
                requireActivity().finish()
            }
        }
    }
}
