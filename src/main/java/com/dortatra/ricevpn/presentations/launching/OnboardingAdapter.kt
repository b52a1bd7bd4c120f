package com.dortatra.ricevpn.presentations.launching

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** Holds the onboarding fragment, which pages through its three steps itself. */
class OnboardingAdapter(
    activity: FragmentActivity,
    private val contract: OnboardingContract
) : FragmentStateAdapter(activity) {

    override fun getItemCount() = 1

    override fun createFragment(position: Int): Fragment = OnboardingFragment()
}
