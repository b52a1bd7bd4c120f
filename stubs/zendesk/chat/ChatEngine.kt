// Stand-in for the Zendesk chat SDK's engine (zendesk.chat.ChatEngine) handed to MessagingActivity.
package zendesk.chat

import zendesk.messaging.Engine

class ChatEngine private constructor() : Engine {
    override val id = "chat"

    companion object {
        @JvmStatic
        fun engine(): Engine = ChatEngine()
    }
}
