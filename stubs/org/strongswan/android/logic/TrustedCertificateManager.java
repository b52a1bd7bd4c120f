// Stand-in for strongSwan's TrustedCertificateManager (org.strongswan.android.logic): there is no
// certificate cache here, so reset() has nothing to reload.
package org.strongswan.android.logic;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
    }
}
