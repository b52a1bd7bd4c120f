/*
 * Hosts language selection in an activity that keeps the soft keyboard hidden and takes over back
 * presses. Its single back callback reads the launch intent. When the screen was opened during
 * launch, it replaces the whole task with OnboardingActivity. Otherwise it just finishes.
 */
package com.dortatra.ricevpn.presentations.settings

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.dortatra.ricevpn.presentations.ViewBindingActivity
import com.dortatra.ricevpn.databinding.ActivityLanguageBinding
import com.dortatra.ricevpn.presentations.launching.OnboardingActivity
import androidx.activity.addCallback
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class LanguageActivity : ViewBindingActivity<ActivityLanguageBinding>(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, ActivityLanguageBinding::inflate),
    LanguageSelectionHost {

    companion object {
        const val DEFAULT_REQUEST_CODE = 0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Create callback to control when back click on Language Page
        onBackPressedDispatcher.addCallback {
            // When opened during launch, back press restarts the task at OnboardingActivity,
            // otherwise it closes this screen
            if (intent.getBooleanExtra("EXTRA_IS_LAUNCHING", false)) {
                startActivity(
                    Intent(
                        this@LanguageActivity,
                        OnboardingActivity::class.java
                    ).apply {
                    // CLEAR_TASK only takes effect together with NEW_TASK, and the pair removes
                    // every activity in the task, this one included, before OnboardingActivity
                    // starts.
                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } else {
                finish()
            }
        }
    }
}
