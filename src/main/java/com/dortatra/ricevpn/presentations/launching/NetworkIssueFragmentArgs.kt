/*
 * Typed navigation argument for the network issue screen, plus its single outgoing action back to
 * the launching screen.
 */
package com.dortatra.ricevpn.presentations.launching

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.dortatra.ricevpn.R

/** The network issue screen's argument, as the launching graph declares it. */
data class NetworkIssueFragmentArgs(val message: String) : NavArgs {
    companion object {
        /**
         * Throws IllegalArgumentException ("Argument "message" is missing") when the bundle lacks
         * a message string.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = NetworkIssueFragmentArgs(
            requireNotNull(bundle.getString("message")) { "Argument \"message\" is missing" }
        )
    }
}

object NetworkIssueFragmentDirections {
    /**
     * Carries no arguments; only the action id from the launching graph.
     */
    fun actionNetworkIssuesFragmentToLaunchingFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_networkIssuesFragment_to_launchingFragment)
}
