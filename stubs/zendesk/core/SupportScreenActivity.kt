// Stand-in for the Zendesk support SDK's screens (ticket, ticket list, chat): a plain screen with
// the screen's title and the email of the identity set through Zendesk.INSTANCE.
package zendesk.core

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

abstract class SupportScreenActivity(private val title: String) : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = (Zendesk.INSTANCE.getIdentity() as? AnonymousIdentity)?.email
        setContentView(TextView(this).apply { text = listOfNotNull(title, email).joinToString("\n") })
    }
}
