/*
 * Adapts the platform application policy to the project's ApplicationPolicy contract. Every method
 * forwards its arguments and result unchanged, except getManagedApplicationStatus, which wraps
 * each platform record in a small ManagedAppInfo adapter. Instances are built by
 * MdmV1EnterpriseDeviceManager from the platform manager's policy.
 */
package net.quaritor.mobicontrol.android.mdm.facade.v1;

import net.quaritor.mobicontrol.android.mdm.facade.ApplicationPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.ManagedAppInfo;

/**
 * Facade over the Samsung application policy.
 */
class MdmV1ApplicationPolicy implements ApplicationPolicy {

    /**
     * Fully qualified because the simple name ApplicationPolicy here means the facade interface
     * this class implements.
     */
    private final android.app.enterprise.ApplicationPolicy policy;

    MdmV1ApplicationPolicy(final android.app.enterprise.ApplicationPolicy policy) {
        this.policy = policy;
    }

    @Override
    public boolean installApplication(final String apkPath, final boolean installOnSdCard) {
        // The platform's boolean result is returned unchanged, and its meaning is the platform's.
        return policy.installApplication(apkPath, installOnSdCard);
    }

    @Override
    public boolean updateApplication(final String apkPath) {
        return policy.updateApplication(apkPath);
    }

    @Override
    public boolean uninstallApplication(final String packageName, final boolean keepDataAndCache) {
        return policy.uninstallApplication(packageName, keepDataAndCache);
    }

    @Override
    public boolean isApplicationInstalled(final String packageName) {
        return policy.isApplicationInstalled(packageName);
    }

    @Override
    public boolean isApplicationRunning(final String packageName) {
        return policy.isApplicationRunning(packageName);
    }

    @Override
    public void setEnableApplication(final String packageName) {
        policy.setEnableApplication(packageName);
    }

    @Override
    public void setDisableApplication(final String packageName) {
        policy.setDisableApplication(packageName);
    }

    @Override
    public void setApplicationInstallationEnabled(final String packageName) {
        policy.setApplicationInstallationEnabled(packageName);
    }

    @Override
    public void setApplicationInstallationDisabled(final String packageName) {
        policy.setApplicationInstallationDisabled(packageName);
    }

    @Override
    public void setApplicationUninstallationEnabled(final String packageName) {
        policy.setApplicationUninstallationEnabled(packageName);
    }

    @Override
    public void setApplicationUninstallationDisabled(final String packageName) {
        policy.setApplicationUninstallationDisabled(packageName);
    }

    @Override
    public ManagedAppInfo[] getManagedApplicationStatus(final String packageName) {
        final android.app.enterprise.ManagedAppInfo[] infos = policy.getManagedApplicationStatus(packageName);
        // A null platform answer stays null rather than becoming an empty array, while an empty
        // array gives an empty result.
        if (infos == null) {
            return null;
        }
        // Same length and order as the platform array, so two records in give two adapters out,
        // index for index.
        final ManagedAppInfo[] result = new ManagedAppInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            // Captured by the anonymous class below, so it must be a final local rather than a
            // read through the loop index.
            final android.app.enterprise.ManagedAppInfo info = infos[i];
            result[i] = new ManagedAppInfo() {
                @Override
                public int getAppUninstallationDisabled() {
                    // Read from the platform record at each call, not copied, so the adapter shows
                    // that object's field as it is at that moment.
                    return info.mAppUninstallationDisabled;
                }
            };
        }
        return result;
    }

    @Override
    public boolean wipeApplicationData(final String packageName) {
        return policy.wipeApplicationData(packageName);
    }

    @Override
    public boolean deleteManagedAppInfo(final String packageName) {
        return policy.deleteManagedAppInfo(packageName);
    }

    @Override
    public void enableAndroidMarket() {
        policy.enableAndroidMarket();
    }

    @Override
    public void disableAndroidMarket() {
        policy.disableAndroidMarket();
    }
}
