package com.dortatra.ricevpn.presentations.main.dialog

import android.os.Bundle
import androidx.navigation.NavArgs
import com.dortatra.ricevpn.data.model.Tag

/** The best-location list's arguments: a BestEnum index and, for a tag's list, the tag. */
data class BestLocationArgs(val bestIndex: Int, val tag: Tag?) : NavArgs {
    fun toBundle() = Bundle().apply {
        putInt("bestIndex", bestIndex)
        putSerializable("tag", tag)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BestLocationArgs(
            bundle.getInt("bestIndex", BestLocationDialogFragment.DEFAULT_INDEX),
            bundle.getSerializable("tag") as Tag?
        )
    }
}
