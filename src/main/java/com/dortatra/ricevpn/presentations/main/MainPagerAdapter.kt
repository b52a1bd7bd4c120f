/*
 * Pager adapter for the main screen. It makes one page per Tab entry and builds each page from a
 * class-name string through the fragment manager's FragmentFactory. The order of PAGES must match
 * the order of Tab entries.
 */
package com.dortatra.ricevpn.presentations.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The main screen's pages, one per Tab in its order. */
class MainPagerAdapter(
    fragment: Fragment,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * requireContext throws if the fragment is not attached, so the adapter must be built after
     * attachment.
     */
    private val classLoader = fragment.requireContext().classLoader
    private val factory = fragmentManager.fragmentFactory

    /**
     * Five Tab entries give five pages, and PAGES must have at least that many names or
     * createFragment throws IndexOutOfBoundsException.
     */
    override fun getItemCount() = Tab.entries.size

    // By class name, as the navigation graph names screens.
    override fun createFragment(position: Int): Fragment = factory.instantiate(classLoader, PAGES[position])

    companion object {
        // Package prefix shared by every page's class name; position 1, for example, resolves to
        // the location.LocationsFragment class under it.
        private const val TABS = "com.dortatra.ricevpn.presentations.main.tab."
        private val PAGES = listOf(
            TABS + "HomeFragment",
            TABS + "location.LocationsFragment",
            TABS + "DetailFragment",
            TABS + "ExpertFragment",
            TABS + "ProfileFragment",
        )
    }
}
