// Stand-in for AmneziaWG's org.amnezia.awg.backend.BackendException: a failure with its reason.
package org.amnezia.awg.backend;

public final class BackendException extends Exception {
    private final Reason reason;

    public BackendException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() { return reason; }

    public enum Reason { VPN_NOT_AUTHORIZED, UNABLE_TO_START_VPN, TUN_CREATION_ERROR, TUNNEL_MISSING_CONFIG }
}
