package com.dortatra.ricevpn

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dortatra.ricevpn.data.model.Tag

/** main_nav_graph's actions that carry arguments, as safe-args would write them. */
data class UnderMaintenanceUiCommand(val endTime: Long) : NavDirections {
    override fun getActionId() = R.id.action_mainFragment_to_serverMaintenanceFragment
    override fun getArguments() = Bundle().apply { putLong("endTime", endTime) }
}

/** Shows a message on the network issue screen, whose Refresh restarts at launching. */
data class MessageDialogCommand(val message: String) : NavDirections {
    override fun getActionId() = R.id.action_to_networkIssuesFragment
    override fun getArguments() = Bundle().apply { putString("message", message) }
}

data class TagSelectedAction(val bestIndex: Int, val tag: Tag?) : NavDirections {
    override fun getActionId() = R.id.action_tagLocationDialogFragment_to_bestLocationDialogFragment
    override fun getArguments() = Bundle().apply {
        putInt("bestIndex", bestIndex)
        putSerializable("tag", tag)
    }
}
