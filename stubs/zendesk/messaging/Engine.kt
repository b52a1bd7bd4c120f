// Stand-in for the Zendesk messaging SDK's conversation engine (zendesk.messaging.Engine).
package zendesk.messaging

interface Engine {
    val id: String
}
