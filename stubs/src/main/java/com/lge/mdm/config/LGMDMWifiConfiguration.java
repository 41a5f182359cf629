// Stand-in for the LG MDM SDK (a device part): keeps the state it is given.
package com.lge.mdm.config;

import android.net.wifi.WifiConfiguration;

/**
 * A Wi-Fi configuration with the enterprise (EAP) settings of the LG MDM.
 */
public class LGMDMWifiConfiguration extends WifiConfiguration {
    private String eap;
    private String phase2;
    private String identity;
    private String anonymousIdentity;
    private String password;
    private String clientCert;
    private String privateKey;
    private String caCert;

    public void setEap(final String eap) {
        this.eap = eap;
    }

    public String getPhase2() {
        return phase2;
    }

    public void setPhase2(final String phase2) {
        this.phase2 = phase2;
    }

    public void setIdentity(final String identity) {
        this.identity = identity;
    }

    public void setAnonymousIdentity(final String anonymousIdentity) {
        this.anonymousIdentity = anonymousIdentity;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getClientCert() {
        return clientCert;
    }

    public void setClientCert(final String clientCert) {
        this.clientCert = clientCert;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }

    public void setCaCert(final String caCert) {
        this.caCert = caCert;
    }
}
