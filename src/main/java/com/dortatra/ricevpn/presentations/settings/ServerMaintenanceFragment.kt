package com.dortatra.ricevpn.presentations.settings

import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.databinding.FragmentServerMaintenanceBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import java.util.Locale

@AndroidEntryPoint
class ServerMaintenanceFragment :
    BaseFragment<FragmentServerMaintenanceBinding>(FragmentServerMaintenanceBinding::inflate) {

    override val viewModel: BaseViewModel by viewModels()
    private val navArgs: ServerMaintenanceArgs by navArgs()

    override fun showsToolbar(): Boolean {
        return false
    }

    override fun onViewCreated(view: View) {
        binding.btnReload.setOnClickListener(::onClick)
        showTimeRemaining()
    }

    private fun showTimeRemaining() {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = navArgs.endTime
        val endDate = calendar.time
        // This loop never ends on its own; it stops when the view is destroyed, which takes effect
        // at the delay suspension, and each new view starts it again.
        viewScope.launch {
            while (true) {
                val currentDate: Date = Date()

                // seconds left until the end date, wrapped to a single day; zero once it has passed
                val diff: Long =
                    (endDate.time / 1000 - currentDate.time / 1000).coerceAtLeast(0) % 86400

                // calculate the difference in hours, minutes, and seconds
                val diffHours = diff / 3600
                // Example: diff 3725 gives 1 hour and a remainder of 125, so 2 minutes and 5
                // seconds, shown as "01:02:05".
                val remainder = diff % 3600
                val diffMinutes = remainder / 60
                val diffSeconds = remainder % 60

                // display the remaining time
                val timeLeft = String.format(
                    Locale.getDefault(),
                    "%02d:%02d:%02d",
                    diffHours,
                    diffMinutes,
                    diffSeconds
                )
                binding.tvCountDown.text = timeLeft
                // The countdown is recomputed from the clock on every tick, so a late tick does
                // not make it drift.
                delay(1_000)
            }
        }
    }

    private fun onClick(view: View) {
        // Reload goes back to the previous screen instead of checking the server again here.
        findNavController().popBackStack()
    }

}
