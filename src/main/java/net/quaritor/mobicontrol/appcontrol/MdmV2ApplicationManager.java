/*
 * Extends the V1 manager with stopping apps and with per-app resource reports built from the V2
 * policy and ApplicationInfoHelper. getRunningApplications takes the package list from the helper
 * and one CPU ranking from the policy. It then pairs each package with its name, its RAM use and
 * the CPU value looked up in that ranking. getRunningApplicationDetails gathers the cache, code
 * and data sizes, CPU use and RAM use for one package, and adds the helper's running tasks and
 * services.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.quaritor.mobicontrol.android.mdm.facade.AppInfo;
import net.quaritor.mobicontrol.android.mdm.facade.ApplicationPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.ApplicationPolicyV2;
import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManagerV2;
import net.quaritor.mobicontrol.appcontrol.appinfo.ApplicationInfoHelper;
import net.quaritor.mobicontrol.appcontrol.appinfo.ApplicationInfoManager;
import net.quaritor.mobicontrol.appcontrol.appinfo.ApplicationResourcesUsageInfo;
import net.quaritor.mobicontrol.appcontrol.appinfo.ApplicationSizeInfo;
import net.quaritor.mobicontrol.appcontrol.appinfo.RunningApplicationDetails;
import net.quaritor.mobicontrol.appcontrol.appinfo.RunningApplicationInfo;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Samsung ApplicationManager implementation for MDM API 2.x
 */
public class MdmV2ApplicationManager extends MdmV1ApplicationManager implements MdmApplicationControlManager, ApplicationInfoManager {

    /**
     * Read from the same device manager as the parent's policy and kept in its V2 type for the
     * calls that exist only in V2.
     */
    private final ApplicationPolicyV2 appPolicy;
    private final ApplicationInfoHelper applicationInfoHelper;

    @Inject
    public MdmV2ApplicationManager(final Context context, final EnterpriseDeviceManagerV2 enterpriseDeviceManagerV2, final ApplicationInfoHelper applicationInfoHelper,
                                   final Logger logger) {
        super(context, enterpriseDeviceManagerV2, logger);
        ApplicationPolicy applicationPolicy = enterpriseDeviceManagerV2.getApplicationPolicy();
        // The cast requires the V2 device manager to return an ApplicationPolicyV2; otherwise
        // construction throws ClassCastException.
        this.appPolicy = (ApplicationPolicyV2) applicationPolicy;
        this.applicationInfoHelper = applicationInfoHelper;
    }

    @Override
    public boolean stopApplication(final String packageName) {
        return appPolicy.stopApp(packageName);
    }

    /**
     * Scans linearly and matches package names case-insensitively; the first match wins, and 0 is
     * returned when the package is not in the ranking. The value is narrowed to byte, so 200
     * becomes -56.
     */
    private static byte findApplicationCPUUsage(final Collection<AppInfo> collection, final String packageName) {
        byte cpuUsage = 0;
        for (final AppInfo iter: collection) {
            if (packageName.equalsIgnoreCase(iter.getPackageName())) {
                cpuUsage = (byte) iter.getUsage();
                break;
            }
        }
        return cpuUsage;
    }

    @Override
    public List<RunningApplicationInfo> getRunningApplications() throws ActivityManagerException {
        final List<RunningApplicationInfo> resultList = new ArrayList<RunningApplicationInfo>();
        final List<String> packagesList = applicationInfoHelper.getRunningApplicationsPackages();
        // Fetched once before the loop, so every package is matched against the same snapshot; it
        // sits outside the try, so an exception here is not wrapped.
        final List<AppInfo> mostCpuUsageApps = appPolicy.getMostCpuUsageApps(0, true);
        // Any exception from the name, memory or lookup calls aborts the whole list and is
        // rethrown as ActivityManagerException, so no partial result is returned.
        try {
            final List<AppInfo> cpuUsagesList = mostCpuUsageApps;
            for (final String packageName : packagesList) {
                final String appName = appPolicy.getApplicationName(packageName);
                final long applicationRAMUsage = appPolicy.getApplicationMemoryUsage(packageName);
                final ApplicationResourcesUsageInfo usageInfo = new ApplicationResourcesUsageInfo(findApplicationCPUUsage(cpuUsagesList, packageName), applicationRAMUsage);
                final RunningApplicationInfo appInfo = new RunningApplicationInfo(packageName, appName, usageInfo);

                resultList.add(appInfo);
            }
        } catch (final Exception e) {
            throw new ActivityManagerException(e);
        }
        return resultList;
    }

    @Override
    public RunningApplicationDetails getRunningApplicationDetails(final String packageName) throws ActivityManagerException {
        // Each figure is a separate policy query, so the figures are not taken at one instant;
        // exceptions from these calls propagate unwrapped.
        final long applicationCacheSize = appPolicy.getApplicationCacheSize(packageName);
        final long applicationCodeSize = appPolicy.getApplicationCodeSize(packageName);
        final long applicationDataSize = appPolicy.getApplicationDataSize(packageName);
        final ApplicationSizeInfo applicationSizeInfo = new ApplicationSizeInfo(applicationCacheSize, applicationCodeSize, applicationDataSize);
        // Narrowed to byte in the same way as findApplicationCPUUsage.
        final byte cpuUsage = (byte) appPolicy.getApplicationCpuUsage(packageName);
        final long applicationRAMUsage = appPolicy.getApplicationMemoryUsage(packageName);
        final ApplicationResourcesUsageInfo resourcesUsageInfo = new ApplicationResourcesUsageInfo(cpuUsage, applicationRAMUsage);
        return new RunningApplicationDetails(applicationSizeInfo, resourcesUsageInfo,
                applicationInfoHelper.getRunningTasks(packageName), applicationInfoHelper.getRunningServices(packageName));
    }
}
