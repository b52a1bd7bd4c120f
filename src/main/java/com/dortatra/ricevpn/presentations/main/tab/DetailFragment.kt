/*
 * Shows lookup details for the device's public IP. When the view is created, it passes the IP held
 * by the shared MainViewModel, together with DoneEvent, to DetailViewModel.checkIP, and fills in
 * the fixed row labels. The refresh button repeats that request. Each non-null ipInfo emission is
 * then written into the value fields of the rows.
 */
package com.dortatra.ricevpn.presentations.main.tab

import android.view.View
import androidx.fragment.app.viewModels
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.DoneEvent
import com.dortatra.ricevpn.databinding.FragmentDetailBinding
import com.dortatra.ricevpn.presentations.main.MainViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class DetailFragment : BaseFragment<FragmentDetailBinding>(FragmentDetailBinding::inflate) {

    /**
     * Scoped to main_nav_graph, so this instance is shared with the other destinations in that
     * graph, and its uiState supplies the IP to check.
     */
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)

    override val viewModel: DetailViewModel by viewModels()

    override fun onViewCreated(view: View) {
        // uiState.value is read only once here, so a later IP change starts no new lookup until
        // refresh is tapped.
        viewModel.checkIP(
            mainViewModel.uiState.value.ip, DoneEvent
        )
        with(binding) {
            viewDownload.label.text = getString(R.string.download)
            viewUpload.label.text = getString(R.string.upload)

            viewIp.label.text = getString(R.string.public_ip)
            viewRegion.label.text = getString(R.string.region)
            viewCountry.label.text = getString(R.string.country)
            viewLongitude.label.text = getString(R.string.longitude)
            viewLatitude.label.text = getString(R.string.latitude)
            viewHostname.label.text = getString(R.string.hostname)
            viewPostal.label.text = getString(R.string.postal)
            viewTimeZone.label.text = getString(R.string.timezone)

            btnRefresh.setOnClickListener {
                // Reads the current IP again on each tap.
                viewModel.checkIP(mainViewModel.uiState.value.ip, DoneEvent)
            }
        }

        // Nulls are skipped, so the rows keep their earlier text until info arrives.
        viewModel.ipInfo.filterNotNull().onEach {
            with(binding) {
                viewIp.value.text = it.query
                // Shown as region name with the region code in parentheses.
                viewRegion.value.text = "${it.regionName} (${it.region})"
                viewCountry.value.text = "${it.country} (${it.countryCode})"
                viewLatitude.value.text = it.lat.toString()
                viewLongitude.value.text = it.lon.toString()
                viewHostname.value.text = it.org
                viewPostal.value.text = it.zip
                viewTimeZone.value.text = it.timezone
            }
        }.launchIn(viewLifecycleScope)
    }
}
