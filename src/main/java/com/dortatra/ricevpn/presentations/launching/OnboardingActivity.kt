/*
 * Shows onboarding pages in a pager: once the binding's layout is inflated, initView attaches an
 * OnboardingAdapter that receives this activity as both of its arguments.
 */
package com.dortatra.ricevpn.presentations.launching

import android.os.Bundle
import com.dortatra.ricevpn.databinding.ActivityOnboardingBinding
import com.dortatra.ricevpn.presentations.ViewBindingActivity
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class OnboardingActivity :
    ViewBindingActivity<ActivityOnboardingBinding>(ActivityOnboardingBinding::inflate),
    OnboardingContract {
    companion object {
        const val DEFAULT_PAGE = 0
    }

    private val pageCount = 3

    override fun initView(savedInstanceState: Bundle?) {
        binding.pager.adapter = OnboardingAdapter(this, this)
    }
}
