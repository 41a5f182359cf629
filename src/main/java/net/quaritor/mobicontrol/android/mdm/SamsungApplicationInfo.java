package net.quaritor.mobicontrol.android.mdm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.quaritor.mobicontrol.android.mdm.facade.ManagedAppInfo;
import net.quaritor.mobicontrol.appcontrol.ApplicationInfo;

/**
 * Application information with the restrictions the Samsung application policy keeps for it.
 */
public class SamsungApplicationInfo extends ApplicationInfo {
    /**
     * Null when the policy keeps no record of the package.
     */
    private final ManagedAppInfo managedAppInfo;

    public SamsungApplicationInfo(final PackageManager packageManager, final PackageInfo packageInfo,
                                  final boolean running, final ManagedAppInfo managedAppInfo) {
        super(packageManager, packageInfo, running, packageInfo.applicationInfo == null || packageInfo.applicationInfo.enabled);
        this.managedAppInfo = managedAppInfo;
    }

    @Override
    public boolean isManaged() {
        return managedAppInfo != null;
    }

    @Override
    public boolean isUninstallationEnabled() {
        return managedAppInfo == null || managedAppInfo.getAppUninstallationDisabled() == 0;
    }
}
