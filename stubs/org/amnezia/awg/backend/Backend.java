// Stand-in for AmneziaWG's org.amnezia.awg.backend.Backend: brings tunnels up and down, reports them.
package org.amnezia.awg.backend;

import java.util.Set;
import org.amnezia.awg.config.Config;

public interface Backend {
    Set<String> getRunningTunnelNames();

    Tunnel.State getState(Tunnel tunnel) throws Exception;

    Statistics getStatistics(Tunnel tunnel) throws Exception;

    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;
}
