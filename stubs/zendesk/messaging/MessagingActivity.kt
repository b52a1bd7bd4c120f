// Stand-in for the Zendesk messaging SDK's conversation screen (zendesk.messaging.MessagingActivity):
// opened with the ids of the engines it is given.
package zendesk.messaging

import android.content.Context
import android.content.Intent
import zendesk.core.SupportScreenActivity

class MessagingActivity : SupportScreenActivity("Live chat") {

    class Builder {
        private var engines: List<Engine> = emptyList()

        fun withEngines(vararg engines: Engine) = apply { this.engines = engines.toList() }

        fun show(context: Context) = context.startActivity(
            Intent(context, MessagingActivity::class.java)
                .putExtra(EXTRA_ENGINES, engines.map { it.id }.toTypedArray())
        )
    }

    companion object {
        const val EXTRA_ENGINES = "zendesk.messaging.engines"

        @JvmStatic
        fun builder() = Builder()
    }
}
