// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi profiles by SSID and the minimum security levels.
 */
public class WifiPolicy {
    /**
     * Security levels run from 0 (open) to 7.
     */
    private static final int MAX_SECURITY_LEVEL = 7;

    private final Map<String, WifiAdminProfile> profiles = new HashMap<String, WifiAdminProfile>();
    private int minimumRequiredSecurity;
    private int tlsCertificateSecurityLevel;

    WifiPolicy() {
    }

    public synchronized boolean setWifiProfile(final WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null || profile.ssid.length() == 0) {
            throw new IllegalArgumentException("profile without SSID");
        }
        profiles.put(profile.ssid, profile);
        return true;
    }

    public synchronized WifiAdminProfile getWifiProfile(final String ssid) {
        return profiles.get(ssid);
    }

    public synchronized boolean removeNetworkConfiguration(final String ssid) {
        return profiles.remove(ssid) != null;
    }

    /**
     * This only records the level, while the real SDK also keeps the device from joining networks
     * below it.
     */
    public boolean setMinimumRequiredSecurity(final int level) {
        if (level < 0 || level > MAX_SECURITY_LEVEL) {
            return false;
        }
        minimumRequiredSecurity = level;
        return true;
    }

    public int getMinimumRequiredSecurity() {
        return minimumRequiredSecurity;
    }

    public boolean setTlsCertificateSecurityLevel(final int level) {
        tlsCertificateSecurityLevel = level;
        return true;
    }

    public int getTlsCertificateSecurityLevel() {
        return tlsCertificateSecurityLevel;
    }
}
