/*
 * Vendor-neutral contract for the application policy, taking package names or APK paths;
 * MdmV1ApplicationPolicy implements it by forwarding each call to the platform policy.
 */
package net.quaritor.mobicontrol.android.mdm.facade;

/**
 * The project's view of the Samsung application policy.
 */
public interface ApplicationPolicy {

    boolean installApplication(String apkPath, boolean installOnSdCard);

    boolean updateApplication(String apkPath);

    boolean uninstallApplication(String packageName, boolean keepDataAndCache);

    boolean isApplicationInstalled(String packageName);

    boolean isApplicationRunning(String packageName);

    void setEnableApplication(String packageName);

    void setDisableApplication(String packageName);

    void setApplicationInstallationEnabled(String packageName);

    void setApplicationInstallationDisabled(String packageName);

    void setApplicationUninstallationEnabled(String packageName);

    void setApplicationUninstallationDisabled(String packageName);

    /**
     * May be null, because MdmV1ApplicationPolicy returns null when the platform does, so callers
     * check before reading the array.
     */
    ManagedAppInfo[] getManagedApplicationStatus(String packageName);

    boolean wipeApplicationData(String packageName);

    boolean deleteManagedAppInfo(String packageName);

    void enableAndroidMarket();

    void disableAndroidMarket();
}
