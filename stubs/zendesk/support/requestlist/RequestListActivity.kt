// Stand-in for the Zendesk support SDK's ticket list (zendesk.support.requestlist.RequestListActivity).
package zendesk.support.requestlist

import android.content.Context
import android.content.Intent
import zendesk.core.SupportScreenActivity

/**
 * Lists no tickets, unlike Zendesk's ticket list; only the title and email show.
 */
class RequestListActivity : SupportScreenActivity("My tickets") {

    class Builder {
        fun show(context: Context) = context.startActivity(Intent(context, RequestListActivity::class.java))
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
