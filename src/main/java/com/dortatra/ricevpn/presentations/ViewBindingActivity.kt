/*
 * Base activity that sets the window's soft input mode, inflates the view binding through the
 * given function, and makes it the content view. It then calls three empty hooks for subclasses,
 * always in the same order within onCreate. binding can be read from the first hook onward, and
 * reading it before onCreate throws.
 */
package com.dortatra.ricevpn.presentations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/**
 * Inflates the activity's binding and hands on to the hooks the activities override, in the
 * order onActivityCreated, initView, setupViews.
 */
abstract class ViewBindingActivity<VB : ViewBinding>(
    private val softInputMode: Int,
    private val inflate: (LayoutInflater) -> VB
) : AppCompatActivity() {

    /**
     * Used when the activity does not choose a soft input mode; passes
     * SOFT_INPUT_STATE_UNSPECIFIED.
     */
    constructor(inflate: (LayoutInflater) -> VB) :
        this(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED, inflate)

    lateinit var binding: VB
        private set

    /**
     * The binding is assigned and set as content before any hook runs, so every hook can use
     * binding and the views are already attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(softInputMode)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
        onActivityCreated(savedInstanceState)
        initView(savedInstanceState)
        setupViews(savedInstanceState)
    }

    open fun onActivityCreated(savedInstanceState: Bundle?) {}

    open fun initView(savedInstanceState: Bundle?) {}

    open fun setupViews(savedInstanceState: Bundle?) {}
}
