/*
 * Schedule callback bound to one package name: when the schedule fires, it asks
 * DefaultSotiPackageManager to install that package, passing true as the second argument. Removing
 * the schedule does nothing.
 */
package net.quaritor.mobicontrol.packager;

import net.quaritor.mobicontrol.schedule.ScheduleListener;

/**
 * Installs a package when its scheduled install time comes.
 */
public class PackageInstallScheduleListener implements ScheduleListener {
    private final String packageName;
    private final DefaultSotiPackageManager packageManager;

    public PackageInstallScheduleListener(final String packageName, final DefaultSotiPackageManager packageManager) {
        this.packageName = packageName;
        this.packageManager = packageManager;
    }

    @Override
    public void onSchedule() {
        packageManager.install(packageName, true);
    }

    @Override
    public void onRemove() {
    }
}
