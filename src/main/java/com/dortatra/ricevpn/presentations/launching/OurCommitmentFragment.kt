/*
 * Shows a data-collection commitment text with tappable links. When the user taps Next, it records
 * acceptance in preferences and then opens the language screen through the hosting activity. The
 * text is parsed from inline HTML into the binding's TextView. The Next handler first saves the
 * flag, then looks up a LaunchingContract host through FragmentHostFinder, and only if one is
 * found starts the language activity with a launching extra.
 */
package com.dortatra.ricevpn.presentations.launching

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.fragment.app.viewModels
import com.dortatra.ricevpn.core.base.BaseLaunchingFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.databinding.FragmentOurCommitmentBinding
import com.dortatra.ricevpn.presentations.settings.LanguageActivity
import com.dortatra.ricevpn.core.extension.FragmentHostFinder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import com.dortatra.ricevpn.data.preferences.PreferenceKeys

@AndroidEntryPoint
class OurCommitmentFragment :
    BaseLaunchingFragment<FragmentOurCommitmentBinding>(FragmentOurCommitmentBinding::inflate) {

    @Inject
    lateinit var storeManager: PreferencesManager
    /**
     * viewModels() scopes this instance to the fragment, not to the hosting activity.
     */
    override val viewModel: BaseViewModel by viewModels()
    override fun setupViews(view: View) {
        binding.tvCommitment.apply {
            // FROM_HTML_MODE_COMPACT separates block elements such as paragraphs and list items by
            // a single line break, so the explicit br tags supply the extra spacing.
            this.text =
                Html.fromHtml(
                    """
            <html>
            <p>To provide you with a fast and reliable VPN service, we collect a minimum amount of data.</p>
            <br><p>We Collect:</p><br>
            <ol>
            <li> Device-specific information such as OS version, hardware model, and IP address to optimize our network connection to you. We do not store or log your IP address after you disconnect from the VPN.</>
            <li> Aggregated anonymous website activity data, to perform analytics on our service and to ensure you can reliably access certain websites or apps.</>
            <li> Total bandwidth consumed and time connected to our VPN service.</>
            </ol>
            <br><p>We do not keep logs of your online activities and never associate any domains or applications that you use with you, your device, IP address, or email.</p><br>
            <p><a href="https://provider.example/policy">Privacy Policy</a> and <a href="https://provider.example/terms">Terms of Usage</a></p>
            </html>
        """,
                    Html.FROM_HTML_MODE_COMPACT
                )
            // Without LinkMovementMethod the anchor spans would still look like links but would
            // ignore taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        binding.btnNext.setOnClickListener {
            // Blocks until the flag is stored, so the next launch already sees the commitment as
            // accepted before the language screen starts.
            runBlocking {
                // Writes true under the accepted-commitment key; a repeated tap just writes the
                // same value again.
                storeManager.save(PreferenceKeys.KEY_ACCEPTED_COMMITMENT, true)
            }

            // The hosting launching activity opens the language screen
            val host =
                FragmentHostFinder.findHost(this, this, LaunchingContract::class.java)
            // When no LaunchingContract host is found, the tap only saves the flag and the screen
            // stays where it is.
            if (host != null) {
                // The host must be a LaunchingActivity; any other LaunchingContract makes this
                // cast throw ClassCastException.
                val context: Context = host as LaunchingActivity
                val intent = Intent(context, LanguageActivity::class.java).apply {
                    // Only the language screens read this key.
                    putExtra("EXTRA_IS_LAUNCHING", true)
                }
                // Nothing is finished here, so this screen stays behind the language screen unless
                // other code closes it.
                context.startActivity(intent)
            }
        }
    }

}
