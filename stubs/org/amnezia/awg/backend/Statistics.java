// Stand-in for AmneziaWG's org.amnezia.awg.backend.Statistics: byte counts and handshakes per peer.
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each peer's byte counts and last handshake time by public-key string, in insertion order;
 * a repeated key replaces its entry, and totals sum every peer.
 */
public final class Statistics {
    private final Map<String, PeerStats> stats = new LinkedHashMap<>();

    void add(String peerKey, long rx, long tx, long latestHandshakeEpochMillis) {
        stats.put(peerKey, new PeerStats(rx, tx, latestHandshakeEpochMillis));
    }

    /** The peers' public keys. */
    public String[] peers() { return stats.keySet().toArray(new String[0]); }

    public PeerStats peer(String peerKey) { return stats.get(peerKey); }

    public long totalRx() {
        long n = 0;
        for (PeerStats p : stats.values()) n += p.rxBytes;
        return n;
    }

    public long totalTx() {
        long n = 0;
        for (PeerStats p : stats.values()) n += p.txBytes;
        return n;
    }

    public static final class PeerStats {
        public final long rxBytes;
        public final long txBytes;
        private final long latestHandshake;

        PeerStats(long rxBytes, long txBytes, long latestHandshake) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.latestHandshake = latestHandshake;
        }

        /** 0 when the peer never completed a handshake. */
        public long latestHandshakeEpochMillis() { return latestHandshake; }
    }
}
