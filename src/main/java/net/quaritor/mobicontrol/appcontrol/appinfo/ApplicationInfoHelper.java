/*
 * Queries ActivityManager for running processes, tasks and services and keeps only those that
 * belong to a given package. Nothing is cached, so each call reflects the state at that moment.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

import android.app.ActivityManager;
import android.content.Context;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads running processes, tasks and services from the activity manager.
 */
public class ApplicationInfoHelper {
    /**
     * Passed as the maximum count, so the task and service queries ask for every entry rather than
     * a capped number.
     */
    private static final int MAX_ITEMS = Integer.MAX_VALUE;

    private final ActivityManager activityManager;

    @Inject
    public ApplicationInfoHelper(final Context context) {
        // Resolved once at construction and reused by every query.
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Package names of the running processes, each once.
     */
    public List<String> getRunningApplicationsPackages() {
        final List<String> result = new ArrayList<String>();
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // Android returns null rather than an empty list when it reports no processes; the result
        // is then empty.
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                // Processes without a package list add nothing.
                if (process.pkgList == null) {
                    continue;
                }
                for (final String packageName : process.pkgList) {
                    // Keeps the order of first appearance. Example: processes with packages {a, b}
                    // and {b, c} give [a, b, c]. contains is a linear scan for each package.
                    if (!result.contains(packageName)) {
                        result.add(packageName);
                    }
                }
            }
        }
        return result;
    }

    public List<ActivityManager.RunningTaskInfo> getRunningTasks(final String packageName) {
        final List<ActivityManager.RunningTaskInfo> result = new ArrayList<ActivityManager.RunningTaskInfo>();
        // Tasks are matched by the package of their base activity; tasks without one are skipped.
        for (final ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(MAX_ITEMS)) {
            // packageName must not be null, since equals is called on it.
            if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                result.add(task);
            }
        }
        return result;
    }

    public List<ActivityManager.RunningServiceInfo> getRunningServices(final String packageName) {
        final List<ActivityManager.RunningServiceInfo> result = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (final ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(MAX_ITEMS)) {
            // Services are matched by the package of their component.
            if (service.service != null && packageName.equals(service.service.getPackageName())) {
                result.add(service);
            }
        }
        return result;
    }
}
