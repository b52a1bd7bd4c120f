package com.dortatra.ricevpn.presentations.launching

import android.os.Bundle
import com.dortatra.ricevpn.databinding.ActivityLaunchingBinding
import com.dortatra.ricevpn.presentations.ViewBindingActivity

class LaunchingActivity : ViewBindingActivity<ActivityLaunchingBinding>(ActivityLaunchingBinding::inflate),
    LaunchingContract {
    companion object

    /**
     * No views are configured here; only the layout from ActivityLaunchingBinding is shown.
     */
    override fun initView(savedInstanceState: Bundle?) {}
}
