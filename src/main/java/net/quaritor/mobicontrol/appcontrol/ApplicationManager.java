package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;

import java.util.List;

/**
 * Base api to control applications.
 */
public interface ApplicationManager {

    /**
     * Get list of application installed on device.
     *
     * @return list of package names.
     */
    List<String> getInstalledPrograms();

    /**
     * Get information about applications installed on device.
     *
     * @return list of applications information.
     */
    List<ApplicationInfo> getApplicationsInfo();

    /**
     * Verify is application installed on device.
     *
     * @param name package name, macro is allowed.
     * @return is installed {@code true}, otherwise {@code false}.
     */
    boolean isApplicationInstalled(String name);

    /**
     * Verify is application launch allowed.
     *
     * @param packageName package name, macro is allowed.
     * @return true if enabled, otherwise false.
     */
    boolean isApplicationEnabled(String packageName);

    /**
     * Enable launch of application.
     *
     * @param packageName package name, macro is allowed.
     */
    void enableApplicationLaunch(String packageName);

    /**
     * Disable launch of application.
     *
     * @param packageName package name, macro is allowed.
     */
    void disableApplicationLaunch(String packageName);

    /**
     * Enable application installation.
     *
     * @param packageName package name, macro is allowed.
     */
    void enableApplicationInstallation(String packageName);

    /**
     * Disable application installation.
     *
     * @param packageName package name, macro is allowed.
     */
    void disableApplicationInstallation(String packageName);

    /**
     * Enable application uninstallation.
     *
     * @param packageName package name
     */
    void enableApplicationUninstallation(String packageName);

    /**
     * Disable application uninstallation.
     *
     * @param packageName package name.
     */
    void disableApplicationUninstallation(String packageName);

    /**
     * Verify is application uninstall allowed.
     *
     * @param packageName application package name, macro is allowed.
     * @return true if enabled, otherwise false.
     */
    boolean isApplicationUninstallEnabled(String packageName);

    /**
     * Starts application by package name.
     *
     * @param packageName application package name.
     * @see android.content.pm.PackageManager#getLaunchIntentForPackage
     */
    void startDefaultPackageActivity(String packageName);

    /**
     * Verifies is application running.
     *
     * @param packageName application package name.
     * @return {@code true} if running, otherwise {@code false}.
     */
    boolean isApplicationRunning(String packageName);

    /**
     * Verifies is activity running.
     *
     * @param context       the context
     * @param activityDescr the activity descr
     * @return true, if successful
     */
    boolean isActivityRunning(Context context, String activityDescr);

    /**
     * Returns list of non-SOTI launcher apps.
     *
     * @return list of non-SOTI launcher apps.
     */
    List<String> getNonSotiLaunchers();

    /**
     * Disable component.
     */
    void disableComponent(String fullComponentName);

    /**
     * Enable component.
     */
    void enableComponent(String fullComponentName);

    /**
     * Start application installation.
     *
     * @param pathToApk application file path.
     * @return status.
     */
    int installApplication(String pathToApk, StorageType storageType);

    /**
     * Start application uninstallation.
     * Method may prompt for confirmation.
     *
     * @param packageName application package name.
     * @return status.
     */
    int uninstallApplication(String packageName);

    /**
     * Update already installed application.
     *
     * @param pathToApk application package file path.
     * @return status.
     */
    int updateApplication(String pathToApk);

    /**
     * Wipe application data.
     *
     * @param packagename application package name.
     */
    boolean wipeApplicationData(String packagename);

    /**
     * Takes a plain package name, as wipeApplicationData does. The meaning of the boolean result
     * is left to each implementation.
     */
    boolean removeManagedInfoForApplication(String packagename);
}
