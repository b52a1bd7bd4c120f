// Stand-in for strongSwan's VpnProfileSqlDataSource (org.strongswan.android.data): the profile
// store, kept in memory for the process instead of strongSwan's SQLite database.
package org.strongswan.android.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VpnProfileSqlDataSource {
    private static final Map<UUID, VpnProfile> PROFILES = new ConcurrentHashMap<>();
    private boolean mOpen;

    public VpnProfileSqlDataSource open() {
        mOpen = true;
        return this;
    }

    public void close() {
        mOpen = false;
    }

    /** The stored profile with this name, or null. */
    public VpnProfile getVpnProfile(String name) {
        checkOpen();
        for (VpnProfile profile : PROFILES.values()) {
            if (name != null && name.equals(profile.getName())) {
                return profile;
            }
        }
        return null;
    }

    public VpnProfile getVpnProfile(UUID uuid) {
        checkOpen();
        return PROFILES.get(uuid);
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        checkOpen();
        PROFILES.put(profile.getUUID(), profile);
        return profile;
    }

    /**
     * Always true, and a profile not yet stored is added, while strongSwan's SQLite update reports
     * false when no row matches.
     */
    public boolean updateVpnProfile(VpnProfile profile) {
        checkOpen();
        PROFILES.put(profile.getUUID(), profile);
        return true;
    }

    private void checkOpen() {
        if (!mOpen) {
            throw new IllegalStateException("data source not open");
        }
    }
}
