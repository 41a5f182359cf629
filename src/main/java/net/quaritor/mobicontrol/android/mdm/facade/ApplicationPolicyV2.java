package net.quaritor.mobicontrol.android.mdm.facade;

import java.util.List;

/**
 * Application policy of MDM API 2 and later: stopping apps and their resource usage.
 */
public interface ApplicationPolicyV2 extends ApplicationPolicy {

    boolean stopApp(String packageName);

    List<AppInfo> getMostCpuUsageApps(int count, boolean showAllApps);

    String getApplicationName(String packageName);

    long getApplicationMemoryUsage(String packageName);

    long getApplicationCacheSize(String packageName);

    long getApplicationCodeSize(String packageName);

    long getApplicationDataSize(String packageName);

    double getApplicationCpuUsage(String packageName);
}
