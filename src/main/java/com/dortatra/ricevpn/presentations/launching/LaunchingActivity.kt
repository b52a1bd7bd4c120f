/*
 * Hosts the launching screens in a Hilt-injected activity whose layout is inflated through its
 * view binding. The companion start method relaunches it in a fresh task, dropping any screens
 * already open. Its initView hook does no setup of its own.
 */
package com.dortatra.ricevpn.presentations.launching

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dortatra.ricevpn.databinding.ActivityLaunchingBinding
import com.dortatra.ricevpn.presentations.ViewBindingActivity
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class LaunchingActivity : ViewBindingActivity<ActivityLaunchingBinding>(ActivityLaunchingBinding::inflate),
    LaunchingContract {
    companion object {
        // Restarts the app at the launching screens, as the only screen of a new task.
        fun start(context: Context) {
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, and
            // NEW_TASK also lets a non-activity context, such as the application, start this
            // activity.
            context.startActivity(
                Intent(context, LaunchingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    override fun initView(savedInstanceState: Bundle?) {}
}
