// Stand-in for the Zendesk support SDK's user identity (zendesk.core.Identity).
package zendesk.core

interface Identity
