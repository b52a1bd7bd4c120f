// Stand-in for the Zendesk support SDK's anonymous identity (zendesk.core.AnonymousIdentity): an
// identity known by its email only.
package zendesk.core

class AnonymousIdentity private constructor(val email: String?) : Identity {

    class Builder {
        private var email: String? = null

        fun withEmailIdentifier(email: String?) = apply { this.email = email }

        fun build(): Identity = AnonymousIdentity(email)
    }
}
