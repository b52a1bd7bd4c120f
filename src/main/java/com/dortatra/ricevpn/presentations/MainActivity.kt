package com.dortatra.ricevpn.presentations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dortatra.ricevpn.databinding.ActivityMainBinding
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : ViewBindingActivity<ActivityMainBinding>(ActivityMainBinding::inflate),
    ActivityCallbacks {

    // The layout only hosts a fragment container, so there is nothing more to set up here.
    override fun setupViews(savedInstanceState: Bundle?) {}

    companion object {
        // Opens the main screen as the only screen of a new task.
        fun start(context: Context) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}
