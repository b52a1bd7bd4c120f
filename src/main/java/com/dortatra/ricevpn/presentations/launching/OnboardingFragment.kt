/*
 * Runs a three-page onboarding flow in one fragment, redrawing the title, description, indicator
 * dots, step view and buttons from a single page counter. Both buttons share one click listener
 * that changes the counter and calls setupViews again to repaint. Back, or Next on the last page,
 * goes to finish, which saves the completion flag before opening the main screen.
 */
package com.dortatra.ricevpn.presentations.launching

import android.view.View
import android.view.View.OnClickListener
import androidx.activity.addCallback
import androidx.core.view.children
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.preferences.PreferenceKeys
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.databinding.FragmentOnboardingBinding
import com.dortatra.ricevpn.presentations.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

@AndroidEntryPoint
class OnboardingFragment :
    BaseBindingFragment<FragmentOnboardingBinding>(FragmentOnboardingBinding::inflate) {
    override val viewModel by viewModels<BaseViewModel>()

    @Inject
    lateinit var storeManager: PreferencesManager

    /**
     * Page index from 0 to 2; the rendering treats any value above 1 as the last page.
     */
    private var currentPage: Int = FIRST_PAGE


    override fun setupViews(view: View) {
        binding.btnClose.setOnClickListener(clickListener())
        binding.btnNext.setOnClickListener(clickListener())
        // Back skips any remaining pages and completes onboarding at once.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner) {
            finish()
        }
        val (titleResId, contentResId) = when (currentPage) {
            0 -> R.string.onboarding_title_1 to R.string.onboarding_description_1
            1 -> R.string.onboarding_title_2 to R.string.onboarding_description_2
            else -> R.string.onboarding_title_3 to R.string.onboarding_description_3
        }
        binding.tvTitle.setText(titleResId)
        binding.tvDescription.setText(contentResId)
        // The first two dots each light for their own page, and any later dot lights for every
        // page above 1, so on page 2 dots 0 and 1 are off and the rest are on.
        binding.viewIndicator.children.forEachIndexed { index, child ->
            child.isActivated = if (index in 0..1) {
                currentPage == index
            } else {
                currentPage > 1
            }
        }
        // The child order in viewStep must match the page index.
        binding.viewStep.displayedChild = currentPage
        binding.btnClose.visibility = if (currentPage >= 2) View.GONE else View.VISIBLE
        binding.btnNext.text =
            getString(if (currentPage <= 1) R.string.next else R.string.start)
    }

    private fun clickListener() = OnClickListener { v ->
        when (v.id) {
            R.id.btn_close -> {
                // Close moves to page 1 rather than finishing, so from page 0 it skips ahead one
                // page, and on page 1 it only repaints.
                currentPage = 1
                setupViews(requireView())
            }

            R.id.btn_next -> {
                // On page 2 the button reads start and completes onboarding; before that it
                // advances one page.
                if (currentPage >= 2) {
                    finish()
                } else {
                    currentPage++
                    setupViews(requireView())
                }
            }
        }
    }

    // Stores the flag synchronously, then opens the main screen.
    private fun finish() {
        // The main screen opens only after the write returns.
        runBlocking {
            storeManager.save(PreferenceKeys.ONBOARDING_FINISHED, true)
        }
        MainActivity.start(requireContext())
    }

    companion object {
        private const val FIRST_PAGE = 0
    }
}
