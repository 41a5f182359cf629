/*
 * Blocks home-screen launcher apps by turning off their ability to launch through the application
 * manager, and later turns them back on. The list of blocked launchers is saved in
 * LockdownStorage, so enableLaunchers re-enables the packages that disableLaunchers stored there,
 * along with any entries saved earlier. When a package is missing, the error is logged and the
 * loop moves on, so one absent launcher does not stop the rest.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingBlacklistManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class EnterpriseLockdownManager extends BaseLockdownManager {
    /**
     * This is the same storage instance passed to the base constructor; it is used here to read
     * and write the saved launcher list.
     */
    private final LockdownStorage lockdownStorage;

    @Inject
    public EnterpriseLockdownManager(final Context context, final ApplicationManager applicationManager, final Logger logger,
                                     final LockdownStorage lockdownStorage, final MessageBus messageBus,
                                     final PollingBlacklistManager blacklistManager,
                                     @Named("allowed Components") final List<String> allowedSettingsComponents,
                                     @Named("Blocked Packages") final List<String> blockedPackages, final RecentHistoryCleaner recentHistoryCleaner) {

        super(context, logger, lockdownStorage, messageBus, blacklistManager, allowedSettingsComponents, blockedPackages, recentHistoryCleaner, applicationManager);
        this.lockdownStorage = lockdownStorage;
    }

    @Override
    public void disableLaunchers() {
        // The saved list is merged with the launchers reported now, so entries from an earlier
        // call stay even if they are no longer reported. For example, stored [a, b] plus current
        // [b, c] gives [a, b, c].
        final List<String> launchers = lockdownStorage.getLaunchers();
        final List<String> nonSotiLaunchers = getApplicationManager().getNonSotiLaunchers();
        for (final String nonSotiLauncher : nonSotiLaunchers) {
            // don't add second item with the same package name
            if (!launchers.contains(nonSotiLauncher)) {
                launchers.add(nonSotiLauncher);
            }
        }

        // The list is saved before any package is disabled, so the stored list already holds every
        // package this loop touches.
        lockdownStorage.setLaunchers(launchers);
        for (final String packageName : launchers) {
            disableApplicationLaunch(packageName);
        }

        // Runs after all launchers are disabled. It only acts on one Samsung model, where it
        // clears the data of com.android.launcher.
        deviceSpecificFix();
    }

    private void deviceSpecificFix() {
        // Both the model and the manufacturer must match exactly (case-sensitive), so every other
        // device skips the wipe.
        if ("SCH-I815".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER)) {
            getApplicationManager().wipeApplicationData("com.android.launcher");
        }
    }

    @Override
    public void enableLaunchers() {
        // The saved list is not cleared here, so it keeps every launcher ever added by
        // disableLaunchers.
        final List<String> launchersList = lockdownStorage.getLaunchers();
        for (final String packageName : launchersList) {
            enableApplicationLaunch(packageName);
        }

        // This check uses the launchers reported after re-enabling. Both hard-coded packages are
        // tried whether or not they are installed, and a missing one is absorbed by the catch in
        // enableApplicationLaunch.
        if (getApplicationManager().getNonSotiLaunchers().isEmpty()) {
            // if no launchers are available to user, then enable the recovery launchers
            enableApplicationLaunch("com.sec.android.app.twlauncher");
            enableApplicationLaunch("com.android.launcher");
        }
    }

    /**
     * An IllegalArgumentException from the application manager is logged at debug level and
     * swallowed; any other exception propagates to the caller.
     */
    protected void enableApplicationLaunch(final String launcherPackage) {
        try {
            getApplicationManager().enableApplicationLaunch(launcherPackage);
        } catch (final IllegalArgumentException e) {
            // in case there is no such package
            getLogger().debug("error enabling recovery launchers %s", launcherPackage);
        }
    }

    /**
     * Works the same as enableApplicationLaunch: only IllegalArgumentException is caught and
     * logged, and the loop in disableLaunchers continues.
     */
    protected void disableApplicationLaunch(final String packageToDisable) {
        try {
            getApplicationManager().disableApplicationLaunch(packageToDisable);
        } catch (final IllegalArgumentException e) {
            // in case there is no such package
            getLogger().debug("error enabling recovery launchers %s", packageToDisable);
        }
    }
}
