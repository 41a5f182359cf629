// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

/**
 * Entry point of the Samsung enterprise SDK: hands out the policies and keeps the password
 * settings per administrator.
 */
public class EnterpriseDeviceManager {

    /**
     * SDK levels a device may report.
     */
    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_2,
        ENTERPRISE_SDK_VERSION_2_1,
        ENTERPRISE_SDK_VERSION_2_2,
        ENTERPRISE_SDK_VERSION_3,
        ENTERPRISE_SDK_VERSION_4
    }

    private final Context context;
    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final SecurityPolicy securityPolicy;
    private final java.util.Map<ComponentName, int[]> passwordSettings = new java.util.HashMap<ComponentName, int[]>();

    public EnterpriseDeviceManager(final Context context) {
        this.context = context;
        this.applicationPolicy = new ApplicationPolicy(context);
        this.securityPolicy = new SecurityPolicy(context);
    }

    /**
     * This stand-in offers the level 4 API set (the policies below and kiosk mode).
     */
    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        // A real device reports the level its firmware supports, so callers that branch on it
        // always take the level 4 path here.
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    /**
     * Values are only stored per administrator, while the real SDK applies them to the device's
     * password rules.
     */
    public boolean setMinPasswordComplexChars(final ComponentName admin, final int value) {
        settingsOf(admin)[0] = value;
        return true;
    }

    public int getMinPasswordComplexChars(final ComponentName admin) {
        return settingsOf(admin)[0];
    }

    public boolean setPasswordExpires(final ComponentName admin, final int value) {
        settingsOf(admin)[1] = value;
        return true;
    }

    public int getPasswordExpires(final ComponentName admin) {
        return settingsOf(admin)[1];
    }

    public boolean setPasswordHistory(final ComponentName admin, final int value) {
        settingsOf(admin)[2] = value;
        return true;
    }

    public int getPasswordHistory(final ComponentName admin) {
        return settingsOf(admin)[2];
    }

    /**
     * Restarts the device through its power manager.
     */
    public void reboot(final String reason) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }

    private synchronized int[] settingsOf(final ComponentName admin) {
        int[] settings = passwordSettings.get(admin);
        if (settings == null) {
            settings = new int[3];
            passwordSettings.put(admin, settings);
        }
        return settings;
    }
}
