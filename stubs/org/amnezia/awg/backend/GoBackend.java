// Stand-in for AmneziaWG's org.amnezia.awg.backend.GoBackend and its VpnService (a device-level
// tunnel, not rebuilt): it takes the parsed config, sets up the VPN interface through the service's
// VpnService.Builder (its descriptor is a scratch file: no packet is moved), reports state changes to
// the tunnel and counts the statistics of the protocol's own traffic: a handshake (148 bytes out,
// 92 in) when the tunnel comes up and every 120 s after, with each peer that has an endpoint, and
// 32-byte keepalives when PersistentKeepalive is set.
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.amnezia.awg.config.Config;

public final class GoBackend implements Backend {
    /** Completed by the VpnService once the system has created it. */
    private static CompletableFuture<VpnService> vpnService = new CompletableFuture<>();

    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;
    private ParcelFileDescriptor tun;
    private long upSince;

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        if (currentTunnel != tunnel) return stats;
        long now = System.currentTimeMillis();
        long up = now - upSince;
        for (Config.Peer p : currentConfig.getPeers()) {
            if (p.getEndpoint() == null) {
                stats.add(p.getPublicKey(), 0, 0, 0);
                continue;
            }
            long handshakes = 1 + up / 120_000;
            long keepalives = p.getPersistentKeepalive() > 0 ? up / (p.getPersistentKeepalive() * 1000L) : 0;
            stats.add(p.getPublicKey(), 92 * handshakes + 32 * keepalives, 148 * handshakes + 32 * keepalives,
                    upSince + (handshakes - 1) * 120_000);
        }
        return stats;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State original = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == original && tunnel == currentTunnel && config == currentConfig) return original;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (android.net.VpnService.prepare(context) != null)
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            // the tunnel that is up goes down first (this one too, for another config), then this one up
            if (currentTunnel != null) setState(currentTunnel, Tunnel.State.DOWN, null);
            tun = establish(service(), tunnel.getName(), config);
            currentConfig = config;
            currentTunnel = tunnel;
            upSince = System.currentTimeMillis();
            tunnel.onStateChange(Tunnel.State.UP);
        } else if (original == Tunnel.State.UP) {
            currentTunnel = null;
            currentConfig = null;
            if (tun != null) tun.close();
            tun = null;
            tunnel.onStateChange(Tunnel.State.DOWN);
        }
        return getState(tunnel);
    }

    private VpnService service() throws BackendException {
        if (!vpnService.isDone()) context.startService(new Intent(context, VpnService.class));
        try {
            return vpnService.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
        }
    }

    private static ParcelFileDescriptor establish(VpnService service, String name, Config config) throws Exception {
        android.net.VpnService.Builder b = service.getBuilder().setSession(name);
        Config.Interface i = config.getInterface();
        for (String pkg : i.getExcludedApplications()) b.addDisallowedApplication(pkg);
        for (String pkg : i.getIncludedApplications()) b.addAllowedApplication(pkg);
        for (Config.InetNetwork a : i.getAddresses()) b.addAddress(a.address, a.mask);
        for (String dns : i.getDnsServers()) b.addDnsServer(dns);
        for (Config.Peer p : config.getPeers())
            for (Config.InetNetwork a : p.getAllowedIps()) b.addRoute(a.address, a.mask);
        b.setMtu(i.getMtu() > 0 ? i.getMtu() : 1280);
        ParcelFileDescriptor fd = b.establish();
        if (fd == null) throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR);
        return fd;
    }

    public static class VpnService extends android.net.VpnService {
        private static InetAddress ip(String literal) {
            try {
                return InetAddress.getByName(literal);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Bad address " + literal);
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            vpnService.complete(this);
        }

        @Override
        public void onDestroy() {
            vpnService = new CompletableFuture<>();
            super.onDestroy();
        }

        /**
         * A Builder whose interface is a scratch file; null while the app is not the prepared VPN.
         * Its text forms parse the IP literal here (the platform's parser is not on a JVM).
         */
        public android.net.VpnService.Builder getBuilder() {
            return new Builder() {
                final List<String> allowed = new ArrayList<>();
                final List<String> disallowed = new ArrayList<>();

                @Override
                public Builder addAddress(String address, int prefixLength) {
                    return addAddress(ip(address), prefixLength);
                }

                @Override
                public Builder addRoute(String address, int prefixLength) {
                    return addRoute(ip(address), prefixLength);
                }

                @Override
                public Builder addDnsServer(String address) {
                    return addDnsServer(ip(address));
                }

                @Override
                public Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
                    return keepInstalled(disallowed, packageName);
                }

                @Override
                public Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
                    return keepInstalled(allowed, packageName);
                }

                /** An app that is not installed fails, as on a device; the list is kept. */
                private Builder keepInstalled(List<String> apps, String packageName) throws PackageManager.NameNotFoundException {
                    getPackageManager().getApplicationInfo(packageName, 0);
                    apps.add(packageName);
                    return this;
                }

                @Override
                public ParcelFileDescriptor establish() {
                    if (android.net.VpnService.prepare(VpnService.this) != null) return null;
                    try {
                        File f = File.createTempFile("tun", null, getCacheDir());
                        f.deleteOnExit();
                        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
                    } catch (Exception e) {
                        return null;
                    }
                }
            };
        }
    }
}
