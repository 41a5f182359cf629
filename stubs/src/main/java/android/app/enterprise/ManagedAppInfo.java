// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

/**
 * Restrictions the application policy keeps for one package (1 = disabled, 0 = enabled).
 */
public class ManagedAppInfo {
    public String mAppPkg;
    public int mAppInstallationDisabled;
    public int mAppUninstallationDisabled;
}
