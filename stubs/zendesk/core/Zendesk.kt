// Stand-in for the Zendesk support SDK's entry point (zendesk.core.Zendesk): it keeps the identity
// the app sets, which the stand-in support screens show.
package zendesk.core

enum class Zendesk {
    INSTANCE;

    private var identity: Identity? = null

    fun setIdentity(identity: Identity) {
        this.identity = identity
    }

    fun getIdentity(): Identity? = identity
}
