// Stand-in for the Zendesk support SDK's new-ticket screen (zendesk.support.request.RequestActivity).
package zendesk.support.request

import android.content.Context
import android.content.Intent
import zendesk.core.SupportScreenActivity

/**
 * No ticket can be written or sent here, unlike Zendesk's new-ticket form.
 */
class RequestActivity : SupportScreenActivity("New ticket") {

    class Builder {
        fun show(context: Context) = context.startActivity(Intent(context, RequestActivity::class.java))
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
