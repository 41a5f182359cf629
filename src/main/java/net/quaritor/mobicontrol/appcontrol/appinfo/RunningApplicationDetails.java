/*
 * Groups the sizes, resource usage, tasks and services of one running application into one
 * immutable reference holder. The lists are stored as given, without a copy, so later changes to
 * the caller's lists show through getTasks and getServices. Nothing is checked for null.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

import android.app.ActivityManager;

import java.util.List;

/**
 * Sizes, resource usage, tasks and services of a running application.
 */
public class RunningApplicationDetails {
    private final ApplicationSizeInfo sizeInfo;
    private final ApplicationResourcesUsageInfo usageInfo;
    private final List<ActivityManager.RunningTaskInfo> tasks;
    private final List<ActivityManager.RunningServiceInfo> services;

    public RunningApplicationDetails(final ApplicationSizeInfo sizeInfo, final ApplicationResourcesUsageInfo usageInfo,
                                     final List<ActivityManager.RunningTaskInfo> tasks,
                                     final List<ActivityManager.RunningServiceInfo> services) {
        this.sizeInfo = sizeInfo;
        this.usageInfo = usageInfo;
        this.tasks = tasks;
        this.services = services;
    }

    public ApplicationSizeInfo getSizeInfo() {
        return sizeInfo;
    }

    public ApplicationResourcesUsageInfo getUsageInfo() {
        return usageInfo;
    }

    public List<ActivityManager.RunningTaskInfo> getTasks() {
        return tasks;
    }

    public List<ActivityManager.RunningServiceInfo> getServices() {
        return services;
    }
}
