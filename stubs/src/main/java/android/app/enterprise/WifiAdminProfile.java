// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

/**
 * A Wi-Fi network profile as the Wi-Fi policy stores it.
 */
public class WifiAdminProfile {
    public String ssid;
    public String security;
    public String password;
    public String psk;
    public String wepKey1;
    public String wepKey2;
    public String wepKey3;
    public String wepKey4;
    public int wepKeyId;
    public String phase2;
    public String userIdentity;
    public String anonymousIdentity;
    public String clientCertification;
    public String privateKey;
    public String caCertificate;
}
