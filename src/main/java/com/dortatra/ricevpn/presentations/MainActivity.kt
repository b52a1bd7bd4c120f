package com.dortatra.ricevpn.presentations

import android.os.Bundle
import com.dortatra.ricevpn.databinding.ActivityMainBinding

class MainActivity : ViewBindingActivity<ActivityMainBinding>(ActivityMainBinding::inflate),
    ActivityCallbacks {

    // The layout only hosts a fragment container, so there is nothing more to set up here.
    override fun setupViews(savedInstanceState: Bundle?) {}

    /**
     * The empty companion object still lets extensions be declared on MainActivity.Companion.
     */
    companion object
}
