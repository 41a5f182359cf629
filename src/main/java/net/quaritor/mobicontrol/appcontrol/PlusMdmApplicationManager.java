/*
 * Manages applications through adapters over Android's package manager and activity manager
 * instead of a vendor policy. Install, update and uninstall return 0 on success and a negative
 * code otherwise; adapter exceptions are logged and leave a preset default code. Enabling and
 * disabling launch accept either a package name or a flattened component name containing "/",
 * validate the name, then set the application or component state through Android's PackageManager.
 * The installation and uninstallation restriction methods have empty bodies,
 * isApplicationUninstallEnabled returns true, and removeManagedInfoForApplication returns false.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.AgentFeature;
import net.quaritor.mobicontrol.appcontrol.application.ActivityManagerAdapter;
import net.quaritor.mobicontrol.appcontrol.application.InstallFlags;
import net.quaritor.mobicontrol.appcontrol.application.PackageManagerAdapter;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

public class PlusMdmApplicationManager extends BaseApplicationManager {
    /**
     * Compared case-insensitively in validatePackageName; enable and disable refuse this package
     * and report a feature error.
     */
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    /**
     * With a minimum of 1, only an empty name, or a whitespace-only name once trimmed, is
     * rejected.
     */
    private static final int MIN_APPLICATION_NAME_LENGTH = 1;

    private final PackageManagerAdapter packageManager;
    private final ActivityManagerAdapter activityManager;

    @Inject
    public PlusMdmApplicationManager(final Context context, final Logger logger,
                                     final PackageManagerAdapter packageManager, final ActivityManagerAdapter activityManager) {

        super(context, logger);
        Assert.notNull(packageManager, "packageManager parameter can't be null.");
        Assert.notNull(activityManager, "activityManager parameter can't be null.");

        this.packageManager = packageManager;
        this.activityManager = activityManager;
    }

    @Override
    public int installApplication(final String packageFileName, final StorageType destination) {
        // -2 remains the result when the adapter throws; non-negative adapter codes collapse to 0
        // and negative codes pass through unchanged, so 1 becomes 0 and -3 stays -3.
        int error = -2;
        try {
            // Only INTERNAL_MEMORY selects internal install; every other StorageType installs
            // externally.
            final InstallFlags flags = (destination == StorageType.INTERNAL_MEMORY ? InstallFlags.INSTALL_INTERNAL : InstallFlags.INSTALL_EXTERNAL);
            error = packageManager.installApplication(packageFileName, flags);
        } catch (final Exception e) {
            getLogger().error("installApplication failed", e);
        }
        if (error >= 0) {
            error = 0;
        }
        return error;
    }

    @Override
    public int updateApplication(final String packageFileName) {
        int error = -2;
        try {
            // An update is an install with INSTALL_REPLACE_EXISTING, using the same -2 default and
            // code mapping as installApplication.
            error = packageManager.installApplication(packageFileName, InstallFlags.INSTALL_REPLACE_EXISTING);
        } catch (final Exception e) {
            getLogger().error("installApplication failed", e);
        }
        if (error >= 0) {
            error = 0;
        }
        return error;
    }

    @Override
    public int uninstallApplication(final String packageName) {
        // Here the result stays -1 when the adapter throws; the 0 flag is passed to the adapter
        // as-is.
        int error = -1;
        try {
            error = packageManager.uninstallApplication(packageName, 0);
        } catch (final Exception e) {
            getLogger().error("installApplication failed", e);
        }
        if (error >= 0) {
            error = 0;
        }
        return error;
    }

    @Override
    public boolean wipeApplicationData(final String packageName) {
        boolean result = false;
        try {
            // Exceptions are logged and reported as false, so callers cannot tell a failure apart
            // from a false result.
            result = activityManager.wipeApplicationData(packageName);
        } catch (final Exception e) {
            getLogger().error("wipeApplicationData failed", e);
        }
        return result;
    }

    @Override
    public boolean isApplicationRunning(final String packageName) {
        boolean result = false;
        try {
            // Errors are likewise reported as not running.
            result = activityManager.getApplicationIsRunning(packageName);
        } catch (final Exception e) {
            getLogger().error("isApplicationRunning failed", e);
        }
        return result;
    }

    @Override
    public ApplicationInfo createApplicationInfo(final PackageInfo packageInfo) {
        // The enabled state comes from the package's own Android ApplicationInfo rather than from
        // a managed-app record.
        return new ApplicationInfo(getAndroidPackageManager(), packageInfo,
                isApplicationRunning(packageInfo.packageName), packageInfo.applicationInfo.enabled);
    }

    private boolean isActivity(final String name) {
        // A "/" marks a flattened component such as "com.example/.Main"; any other name is treated
        // as a package.
        return name.contains("/");
    }

    /**
     * Callers pass a trimmed name; empty names and the settings package are rejected, and the
     * settings case is also reported as an unsupported feature.
     */
    private boolean validatePackageName(final String packageName) {
        boolean valid = false;
        if (packageName.length() < MIN_APPLICATION_NAME_LENGTH) {
            getLogger().debug("The application name entered is too short, aborting..");
        } else if (packageName.equalsIgnoreCase(SETTINGS_PACKAGE_NAME)) {
            getLogger().error("Disable Android Settings feature is not supported on this device.");
            AgentFeature.reportFeatureError(AgentFeature.DISABLE_SETTINGS, "Disable Android Settings feature is not supported on this device.");
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public void enableApplicationLaunch(final String nameEntered) {
        getLogger().debug("enabling the application: %s", nameEntered);
        // Only IllegalArgumentException, which Android's PackageManager throws for an unknown
        // package or component, is caught and logged; other runtime exceptions reach the caller.
        try {
            // Null becomes an empty string, which validation then rejects.
            final String nameUsed = (nameEntered == null ? "" : nameEntered.trim());

            if (validatePackageName(nameUsed)) {
                if (isActivity(nameUsed)) {
                    final ComponentName componentName = ComponentName.unflattenFromString(nameUsed);
                    // DONT_KILL_APP keeps the owning app running when a component is enabled; the
                    // disable path passes 0, which lets Android kill the app.
                    getAndroidPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    // Flags of 0 apply the state to the whole package.
                    getAndroidPackageManager().setApplicationEnabledSetting(nameUsed, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                }
                getLogger().debug("the application %s is enabled", nameUsed);
            }
        } catch (final IllegalArgumentException e) {
            getLogger().warn("enableApplicationLaunch: IllegalArgumentException: " + e.toString());
        }

    }

    @Override
    public void disableApplicationLaunch(final String nameEntered) {
        getLogger().debug("disabling the application: %s", nameEntered);
        try {
            final String nameUsed = (nameEntered == null ? "" : nameEntered.trim());
            if (validatePackageName(nameUsed)) {
                if (isActivity(nameUsed)) {
                    final ComponentName componentName = ComponentName.unflattenFromString(nameUsed);
                    getAndroidPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                } else {
                    getAndroidPackageManager().setApplicationEnabledSetting(nameUsed, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                }
                getLogger().debug("the application %s is disabled", nameUsed);
            }
        } catch (final IllegalArgumentException e) {
            getLogger().error("Illegal argument: " + e.toString());
        }
    }

    @Override
    public void enableApplicationInstallation(final String packageName) {
        //STUB
    }

    @Override
    public void disableApplicationInstallation(final String packageName) {
        //STUB
    }

    @Override
    public void enableApplicationUninstallation(final String packageName) {
        //STUB
    }

    @Override
    public void disableApplicationUninstallation(final String packageName) {
        //STUB
    }

    @Override
    public boolean isApplicationUninstallEnabled(final String packageName) {
        // Always true, since this manager keeps no uninstall restriction.
        return true;
    }

    @Override
    public boolean removeManagedInfoForApplication(final String packageName) {
        // Always false; this manager keeps no managed info to remove.
        return false;
    }
}
