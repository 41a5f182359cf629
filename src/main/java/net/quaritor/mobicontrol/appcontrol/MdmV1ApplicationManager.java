/*
 * Carries out application install, uninstall, update, launch restrictions, installation and
 * uninstallation restrictions, and status queries by forwarding each call to an ApplicationPolicy
 * read once from the injected EnterpriseDeviceManager. Boolean policy results become integer codes
 * for the int-returning ApplicationManager methods: true maps to 0 and false to -1. One
 * managed-app status lookup serves both isApplicationUninstallEnabled and createApplicationInfo.
 * createApplicationInfo combines the package data, the running state and the first managed record
 * into a SamsungApplicationInfo. Subclasses reach the policy through getAppPolicy.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.android.mdm.SamsungApplicationInfo;
import net.quaritor.mobicontrol.android.mdm.facade.ApplicationPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;
import net.quaritor.mobicontrol.android.mdm.facade.ManagedAppInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Samsung ApplicationManager implementation for MDM API 1.x versions
 */
public class MdmV1ApplicationManager extends BaseApplicationManager {

    /**
     * Read once in the constructor and reused for every later call.
     */
    private final ApplicationPolicy appPolicy;

    @Inject
    public MdmV1ApplicationManager(final Context context, final EnterpriseDeviceManager enterpriseDeviceManager, final Logger logger) {
        super(context, logger);
        // Validated before the policy is read from it.
        Assert.notNull(enterpriseDeviceManager, "enterpriseDeviceManager parameter can't be null.");

        this.appPolicy = enterpriseDeviceManager.getApplicationPolicy();
    }

    /**
     * Protected so subclasses issue their calls against the same policy instance created here.
     */
    protected ApplicationPolicy getAppPolicy() {
        return appPolicy;
    }

    @Override
    public int installApplication(final String packageFileName, final StorageType destination) {
        // isSdCard turns the storage choice into the policy's boolean target; a true result from
        // the policy becomes 0 and false becomes -1.
        return getAppPolicy().installApplication(packageFileName, destination.isSdCard()) ? 0 : -1;
    }

    @Override
    public int uninstallApplication(final String packageName) {
        // Passes false as the policy's second argument; a false result maps to -1 and true to 0.
        return !getAppPolicy().uninstallApplication(packageName, false) ? -1 : 0;
    }

    @Override
    public boolean isApplicationInstalled(final String packageName) {
        // A macro is installed when any package it stands for is.
        for (String name : ApplicationMacroResolver.resolvePackageName(packageName)) {
            // Returns on the first installed name, so the remaining names are not queried; an
            // empty resolution falls through to false.
            if (getAppPolicy().isApplicationInstalled(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int updateApplication(final String unpackedPath) {
        // Uses the same 0 / -1 mapping as installApplication.
        return getAppPolicy().updateApplication(unpackedPath) ? 0 : -1;
    }

    @Override
    public void enableApplicationLaunch(final String packageName) {
        // This method and the five restriction methods below forward one-to-one to the policy and
        // report no result.
        getAppPolicy().setEnableApplication(packageName);
    }

    @Override
    public void disableApplicationLaunch(final String packageName) {
        getAppPolicy().setDisableApplication(packageName);
    }

    @Override
    public void enableApplicationInstallation(final String packageName) {
        getAppPolicy().setApplicationInstallationEnabled(packageName);
    }

    @Override
    public void disableApplicationInstallation(final String packageName) {
        getAppPolicy().setApplicationInstallationDisabled(packageName);
    }

    @Override
    public void enableApplicationUninstallation(final String packageName) {
        getAppPolicy().setApplicationUninstallationEnabled(packageName);
    }

    @Override
    public void disableApplicationUninstallation(final String packageName) {
        getAppPolicy().setApplicationUninstallationDisabled(packageName);
    }

    @Override
    public boolean isApplicationRunning(final String packageName) {
        return getAppPolicy().isApplicationRunning(packageName);
    }

    private ManagedAppInfo getManagedApplicationInfo(final String packageName) {
        // Only the first record is used; a null or empty array becomes null, so callers treat the
        // package as unmanaged.
        final ManagedAppInfo[] info = getAppPolicy().getManagedApplicationStatus(packageName);
        return (info == null || info.length == 0) ? null : info[0];
    }

    @Override
    public boolean isApplicationUninstallEnabled(final String packageName) {
        final ManagedAppInfo appInfo = getManagedApplicationInfo(packageName);
        // With no managed record, uninstall counts as allowed; otherwise only a zero flag allows
        // it, so a flag of 1 returns false.
        return (appInfo == null) || (appInfo.getAppUninstallationDisabled() == 0);
    }

    @Override
    public boolean wipeApplicationData(final String packageName) {
        return getAppPolicy().wipeApplicationData(packageName);
    }

    @Override
    public boolean removeManagedInfoForApplication(final String packageName) {
        return getAppPolicy().deleteManagedAppInfo(packageName);
    }

    @Override
    public ApplicationInfo createApplicationInfo(final PackageInfo packageInfo) {
        // Queries the running state and the managed status at each call, so the result is a
        // snapshot taken at creation time.
        final ApplicationInfo sotiApplicationGenericInfo =
                new SamsungApplicationInfo(getAndroidPackageManager(),
                        packageInfo, isApplicationRunning(packageInfo.packageName),
                        getManagedApplicationInfo(packageInfo.packageName));
        return sotiApplicationGenericInfo;
    }
}
