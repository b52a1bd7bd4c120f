// Stand-in for strongSwan's VpnProfile (org.strongswan.android.data): the IKEv2 profile the app
// fills in and hands to VpnProfileControlActivity by its UUID.
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private final UUID mUUID = UUID.randomUUID();
    private String mName, mGateway, mUsername, mPassword;
    private VpnType mVpnType;

    public UUID getUUID() {
        return mUUID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    /**
     * The type is stored but, unlike strongSwan's class, has no getter here, so nothing reads it
     * back.
     */
    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
