/*
 * Implements the device-independent part of ApplicationManager on top of the Android
 * PackageManager and ActivityManager. Both managers are taken from the context once in the
 * constructor and reused by every query. The installed-package lists skip system packages and turn
 * each remaining PackageInfo into an ApplicationInfo through the abstract createApplicationInfo,
 * which subclasses supply. The six enable and disable calls for launch, installation and
 * uninstallation throw UnsupportedOperationException here, so a subclass must override any it
 * needs. Names passed to the installed and enabled checks go through ApplicationMacroResolver, so
 * a macro such as %browser% matches any package it stands for.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Base class for managing installed applications on Android device.
 * This class does not require any special hardware or Android version.
 */
@Permission(
        id = "android.permission.CHANGE_COMPONENT_ENABLED_STATE",
        target = PackageManager.class)
public abstract class BaseApplicationManager implements ApplicationManager {
    @VisibleForTesting
    static final String PACKAGE_NAME_PREFIX = "net.quaritor.";
    private final Context context;
    private final Logger logger;
    private final PackageManager androidPackageManager;
    private final ActivityManager androidActivityManager;
    /**
     * Starts as the context's own package name and can be replaced through setCurrentPackageName.
     * getNonSotiLaunchers leaves out every launcher whose package starts with this value.
     */
    private String currentPackageName;

    /**
     * Checks context and logger with Assert.notNull before the context is used. The package
     * manager, activity manager and package name are then read from it once and kept for the life
     * of the object.
     */
    public BaseApplicationManager(final Context context, final Logger logger) {
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.context = context;
        this.logger = logger;
        this.androidPackageManager = context.getPackageManager();
        this.androidActivityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.currentPackageName = this.context.getPackageName();
    }

    @Override
    public List<String> getInstalledPrograms() {
        // Flags 0 asks only for basic package data. The list includes system packages, which the
        // loop filters out.
        List<PackageInfo> apps = this.androidPackageManager.getInstalledPackages(0);
        List<String> result = new ArrayList<>(apps.size());

        // A package is kept when its FLAG_SYSTEM bit is clear. Each kept entry is the
        // subclass-built info string wrapped in double quotes, so an info string abc becomes
        // "abc".
        for (PackageInfo app : apps) {

            // add only non-system apps to the list.
            if ((app.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                // app info is wrapped in quotes.
                result.add("\"" + this.createApplicationInfo(app).getInfo() + "\"");
            }
        }

        return result;
    }

    @Override
    public boolean isApplicationInstalled(final String packageName) {
        boolean found = false;
        // Compares the exact, case-sensitive name, or any name a macro stands for, against every
        // installed package, system ones included. A null name matches nothing and yields false.
        List<String> packageNames = ApplicationMacroResolver.resolvePackageName(packageName);
        // The whole installed list is fetched once and scanned, so a macro that stands for several
        // names still needs only one query.
        List<PackageInfo> packages = this.androidPackageManager.getInstalledPackages(0);

        // The loop stops at the first installed package that appears in the resolved names, so the
        // order of packages has no effect on the result.
        for (PackageInfo pack : packages) {
            if (packageNames.contains(pack.packageName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public void enableApplicationLaunch(final String packageName) {
        // BlackListProcessor calls disableApplicationLaunch and disableApplicationInstallation and
        // their enable counterparts, so the ApplicationManager bound for it must override them.
        throw new UnsupportedOperationException("Enable Application Launch");
    }

    @Override
    public void disableApplicationLaunch(final String packageName) {
        throw new UnsupportedOperationException("Disable Application Launch");
    }

    @Override
    public void enableApplicationInstallation(final String packageName) {
        throw new UnsupportedOperationException("Enable Application Installation");
    }

    @Override
    public void disableApplicationInstallation(final String packageName) {
        throw new UnsupportedOperationException("Disable Application Installation");
    }

    @Override
    public void enableApplicationUninstallation(final String packageName) {
        throw new UnsupportedOperationException("Enable Application Uninstallation");
    }

    @Override
    public void disableApplicationUninstallation(final String packageName) {
        throw new UnsupportedOperationException("Disable Application Uninstallation");
    }


    @Override
    public void startDefaultPackageActivity(final String packageName) {
        // getLaunchIntentForPackage gives null when the package has no launch activity. In that
        // case this method does nothing and reports nothing.
        Intent launchIntent = getAndroidPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            getContext().startActivity(launchIntent);
        }
    }

    @Override
    public boolean isApplicationRunning(final String packageName) {
        List<ActivityManager.RunningAppProcessInfo> apps =
                this.androidActivityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo app : apps) {
            // The process name must equal the package name exactly and with the same case, so a
            // separate process named com.example:sync does not count as com.example.
            if (app.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isActivityRunning(final Context context, final String activityDescr) {
        List<ActivityManager.RunningTaskInfo> tasks;
        // Uses the ActivityManager of the passed context, not the one kept in the field.
        // Integer.MAX_VALUE asks for every task the system will report.
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        boolean isActivityFound = false;

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // Compares each task's top activity in the string form ComponentName.toString
            // produces, ignoring case, so activityDescr must be given in that form. The loop does
            // not stop at a match; the result only says whether any task matched.
            if (task.topActivity.toString().equalsIgnoreCase(activityDescr)) {
                isActivityFound = true;
            }
        }

        return isActivityFound;
    }

    @Override
    public List<String> getNonSotiLaunchers() {
        getLogger().debug("getNonSotiLaunchers: current package name %s", this.getCurrentPackageName());

        // ACTION_MAIN with CATEGORY_HOME matches home-screen apps. A package that declares several
        // home activities appears once for each of them in the result.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> launcherApps = this.getAndroidPackageManager().queryIntentActivities(intent, 0);

        List<String> result = new ArrayList<>();

        for (ResolveInfo info : launcherApps) {
            String s = info.activityInfo.packageName;

            // This is a prefix test, so with current name "net.quaritor.mobicontrol" a launcher
            // "net.quaritor.mobicontrol.x" is also excluded. Null package names are skipped.
            if ((s != null) && !s.startsWith(this.getCurrentPackageName())) {
                getLogger().debug("getNonSotiLaunchers: adding %s to the list..", s);
                result.add(s);
            }
        }

        return result;
    }

    @Override
    public void disableComponent(final String fullComponentName) {
        // The component is looked up in this app's own package, so fullComponentName must be a
        // class in that package. DONT_KILL_APP keeps the running process alive across the change.
        ComponentName cn =
                new ComponentName(this.context.getPackageName(), fullComponentName);
        this.getAndroidPackageManager().setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void enableComponent(final String fullComponentName) {
        ComponentName cn =
                new ComponentName(this.context.getPackageName(), fullComponentName);
        this.getAndroidPackageManager().setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public List<ApplicationInfo> getApplicationsInfo() {
        // Uses the same system-package filter as getInstalledPrograms but returns the
        // ApplicationInfo objects themselves, without quoting.
        List<PackageInfo> apps = this.androidPackageManager.getInstalledPackages(0);
        ArrayList<ApplicationInfo> result = new ArrayList<>(apps.size());

        for (PackageInfo app : apps) {

            // add only non-system apps to the list.
            if ((app.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                result.add(createApplicationInfo(app));
            }
        }

        return result;
    }

    protected Context getContext() {
        return this.context;
    }

    protected PackageManager getAndroidPackageManager() {
        return androidPackageManager;
    }

    protected Logger getLogger() {
        return this.logger;
    }

    protected String getCurrentPackageName() {
        return this.currentPackageName;
    }

    /**
     * Changes the prefix that getNonSotiLaunchers filters by from then on.
     */
    protected void setCurrentPackageName(String packageName) {
        this.currentPackageName = packageName;
    }

    /**
     * Subclasses build the per-package record here. getInstalledPrograms quotes its getInfo()
     * string, and getApplicationsInfo returns the record as it is.
     */
    protected abstract ApplicationInfo createApplicationInfo(PackageInfo packageInfo);


    @Override
    public boolean isApplicationEnabled(final String packageName) {
        // A package that is not installed is false without querying its setting. Every state other
        // than COMPONENT_ENABLED_STATE_DISABLED, including default and user-disabled, counts as
        // enabled. A macro is enabled when any package it stands for is.
        for (String name : ApplicationMacroResolver.resolvePackageName(packageName)) {
            // isApplicationInstalled runs for each resolved name, and each run scans the full
            // installed-package list again.
            if (isApplicationInstalled(name) &&
                    this.getAndroidPackageManager().getApplicationEnabledSetting(name) !=
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return true;
            }
        }
        return false;
    }
}
