/*
 * One entry of the running application list: package name, display name and resource usage, all
 * fixed at construction.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

/**
 * A running application with its resource usage.
 */
public class RunningApplicationInfo {
    private final String packageName;
    private final String name;
    private final ApplicationResourcesUsageInfo usageInfo;

    public RunningApplicationInfo(final String packageName, final String name,
                                  final ApplicationResourcesUsageInfo usageInfo) {
        this.packageName = packageName;
        this.name = name;
        this.usageInfo = usageInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public ApplicationResourcesUsageInfo getUsageInfo() {
        return usageInfo;
    }
}
