// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application policy: acts on the device's package manager and keeps the install/uninstall
 * restrictions per package.
 */
public class ApplicationPolicy {
    private static final String MARKET_PACKAGE = "com.android.vending";

    private final Context context;
    private final Map<String, ManagedAppInfo> managedApps = new HashMap<String, ManagedAppInfo>();
    private boolean voiceDialerEnabled = true;

    ApplicationPolicy(final Context context) {
        this.context = context;
    }

    public boolean installApplication(final String apkFilePath, final boolean installOnSdCard) {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (installOnSdCard) {
            params.setInstallLocation(android.content.pm.PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
        }
        try {
            final int sessionId = installer.createSession(params);
            final PackageInstaller.Session session = installer.openSession(sessionId);
            final File apk = new File(apkFilePath);
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            session.commit(PendingIntent.getBroadcast(context, sessionId,
                    new Intent("android.app.enterprise.action.INSTALL_STATUS").setPackage(context.getPackageName()),
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public boolean updateApplication(final String apkFilePath) {
        return installApplication(apkFilePath, false);
    }

    /**
     * keepDataAndCache is ignored in this stub, while in the real SDK it keeps the package's data
     * and cache after removal.
     */
    public boolean uninstallApplication(final String packageName, final boolean keepDataAndCache) {
        if (!isApplicationInstalled(packageName) || isUninstallationDisabled(packageName)) {
            return false;
        }
        context.getPackageManager().getPackageInstaller().uninstall(packageName,
                PendingIntent.getBroadcast(context, 0,
                        new Intent("android.app.enterprise.action.UNINSTALL_STATUS").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE).getIntentSender());
        return true;
    }

    public boolean isApplicationInstalled(final String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean setEnableApplication(final String packageName) {
        return setEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public boolean setDisableApplication(final String packageName) {
        return setEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public void setApplicationInstallationEnabled(final String packageName) {
        managedApp(packageName).mAppInstallationDisabled = 0;
    }

    /**
     * This only records the flag, and installApplication here never checks it, unlike the real
     * SDK, which blocks installing the package.
     */
    public void setApplicationInstallationDisabled(final String packageName) {
        managedApp(packageName).mAppInstallationDisabled = 1;
    }

    public void setApplicationUninstallationEnabled(final String packageName) {
        managedApp(packageName).mAppUninstallationDisabled = 0;
    }

    public void setApplicationUninstallationDisabled(final String packageName) {
        managedApp(packageName).mAppUninstallationDisabled = 1;
    }

    public boolean isApplicationRunning(final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The records of the given package, or of every managed package when the name is null.
     */
    public synchronized ManagedAppInfo[] getManagedApplicationStatus(final String packageName) {
        if (packageName == null) {
            return managedApps.values().toArray(new ManagedAppInfo[managedApps.size()]);
        }
        final ManagedAppInfo info = managedApps.get(packageName);
        return info == null ? new ManagedAppInfo[0] : new ManagedAppInfo[]{info};
    }

    public boolean wipeApplicationData(final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.clearApplicationUserData(packageName, null);
    }

    public synchronized boolean deleteManagedAppInfo(final String packageName) {
        return managedApps.remove(packageName) != null;
    }

    public boolean enableAndroidMarket() {
        return setEnableApplication(MARKET_PACKAGE);
    }

    public boolean disableAndroidMarket() {
        return setDisableApplication(MARKET_PACKAGE);
    }

    /**
     * The flag is only stored and nothing reads it, while the real SDK turns the voice dialer on
     * or off.
     */
    public boolean enableVoiceDialer() {
        voiceDialerEnabled = true;
        return true;
    }

    public boolean disableVoiceDialer() {
        voiceDialerEnabled = false;
        return true;
    }

    private boolean setEnabledSetting(final String packageName, final int state) {
        try {
            context.getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private synchronized boolean isUninstallationDisabled(final String packageName) {
        final ManagedAppInfo info = managedApps.get(packageName);
        return info != null && info.mAppUninstallationDisabled != 0;
    }

    private synchronized ManagedAppInfo managedApp(final String packageName) {
        ManagedAppInfo info = managedApps.get(packageName);
        if (info == null) {
            info = new ManagedAppInfo();
            info.mAppPkg = packageName;
            managedApps.put(packageName, info);
        }
        return info;
    }
}
