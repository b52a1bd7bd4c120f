/*
 * Small UI helpers: short toasts from any Context, and the Boolean result a navigation destination
 * leaves on the current back-stack entry's SavedStateHandle.
 */
package com.dortatra.ricevpn.core.extension

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController

fun Context.toast(message: String?) {
    // A null message shows an empty toast rather than failing.
    Toast.makeText(this, message.orEmpty(), Toast.LENGTH_SHORT).show()
}

fun Context.showToast(message: String?) = toast(message)

fun Context.showShortMessage(message: String?) = toast(message)

/** The result a destination hands back, on this destination's back-stack entry. */
fun Fragment.resultLiveData(key: String = "result"): MutableLiveData<Boolean>? =
    findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData(key)

/**
 * Same as resultLiveData, so it is null when the controller has no current entry.
 */
fun Fragment.savedResultLiveData(key: String = "result"): MutableLiveData<Boolean>? = resultLiveData(key)
