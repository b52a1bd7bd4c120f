/*
 * Pager adapter for the Locations tab with two fixed pages. A new fragment is created for each
 * position the pager asks for.
 */
package com.dortatra.ricevpn.presentations.launching

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dortatra.ricevpn.presentations.main.tab.location.TabLocationsFragment
import com.dortatra.ricevpn.presentations.main.tab.location.TabStaticIpFragment

/** The Locations tab's two pages: the server list (0) and the static IPs (1). */
class LocationsPagerAdapter(
    fragment: Fragment,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * Fixed at 2, so createFragment is only asked for positions 0 and 1.
     */
    override fun getItemCount(): Int = 2

    /**
     * Position 0 gives the server list, and any other position gives the static IP page.
     */
    override fun createFragment(position: Int): Fragment =
        if (position == 0) TabLocationsFragment() else TabStaticIpFragment()
}
