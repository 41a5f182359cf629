/*
 * Drives kiosk lockdown. startLockdown hands the work to a background KioskStarterThread, which
 * enables the lockdown activities, disables launchers and system UI, turns on the polling
 * blacklist and opens the home and kiosk screens. rollbackLockdownPolicy undoes those steps and
 * returns to the agent's Main activity. inLockdownMode, written under this object's monitor,
 * records whether a start has completed, and stopCount lets a stop cancel a start thread that has
 * not yet run. Subclasses supply launcher handling and may override the system UI hooks.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import net.quaritor.mobicontrol.MobiControlRuntimeException;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingBlacklistManager;
import net.quaritor.mobicontrol.lockdown.template.LockdownMenuItem;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.ui.Main;
import net.quaritor.mobicontrol.util.Assert;

public abstract class BaseLockdownManager implements LockdownManager {
    private final Context context;
    private final Logger logger;
    private final LockdownStorage lockdownStorage;
    private final MessageBus messageBus;
    private final PollingBlacklistManager pollingBlacklistManager;
    /**
     * Activities whitelisted only while prevention is active: added in startPrevention and removed
     * in stopPrevention.
     */
    private final List<String> allowedSettingsComponents;
    /**
     * Extended by addBlockedPackages, so the injected list has to be modifiable; each entry is
     * blocked in startPrevention and unblocked in stopPrevention.
     */
    protected final List<String> blockedPackages;

    private final RecentHistoryCleaner recentHistoryCleaner;
    private boolean inLockdownMode;
    /**
     * Counts stop calls; each KioskStarterThread compares its snapshot of it with the current
     * value before doing any work.
     */
    private volatile int stopCount;
    protected final ApplicationManager applicationManager;

    @Inject
    public BaseLockdownManager(final Context context, final Logger logger, final LockdownStorage lockdownStorage,
                               final MessageBus messageBus, final PollingBlacklistManager pollingBlacklistManager,
                               @Named("allowed Components") final List<String> allowedSettingsComponents,
                               @Named("Blocked Packages") final List<String> blockedPackages,
                               final RecentHistoryCleaner recentHistoryCleaner, final ApplicationManager applicationManager) {
        Assert.notNull(context, "Passed context parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(messageBus, "messageBus parameter can't be null.");
        Assert.notNull(pollingBlacklistManager, "pollingBlacklistManager parameter can't be null.");
        Assert.notNull(recentHistoryCleaner, "recentHistoryCleaner parameter can't be null.");
        Assert.notNull(allowedSettingsComponents, "allowedSettingsComponents parameter can't be null.");
        Assert.notNull(blockedPackages, "blockedPackages parameter can't be null.");

        this.recentHistoryCleaner = recentHistoryCleaner;
        this.allowedSettingsComponents = allowedSettingsComponents;
        this.blockedPackages = blockedPackages;
        this.pollingBlacklistManager = pollingBlacklistManager;

        this.context = context;
        this.logger = logger;
        this.lockdownStorage = lockdownStorage;
        this.messageBus = messageBus;

        recentHistoryCleaner.generateLockdownActivitiesList();
        this.applicationManager = applicationManager;
    }

    @Override
    public void switchProfile(LockdownProfile profile) throws LockDownException {
        // The new profile is stored before the refresh, so auto-launch and a later start both read it.
        if (inLockdownMode) {
            // Runs before the profile id changes because this removal reads the current profile;
            // after the change it would remove the new profile's activities and leave the old ones
            // whitelisted.
            removeAllowedActivitiesAddedByLockdownMenuItem();
        }
        lockdownStorage.setCurrentProfileId(profile);
        // While already locked down, the menu-item whitelist, the home screen and auto-launch are
        // refreshed. Otherwise lockdown starts from scratch if enabled.
        if (inLockdownMode) {
            // Whitelists the new profile's launch items and applies the blacklist, so the change
            // takes effect without restarting lockdown.
            removeBlacklistsForMenuItems();
            pollingBlacklistManager.applyBlacklistSettings();
            startDefaultHomeActivity();
            logger.debug("[LockdownProcessor][apply] Start Auto lunch");
            messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.lockdown.autolaunch", "activate"));
        } else {
            applyLockdown();
        }
    }

    /**
     * Starts lockdown only when the kiosk section exists and its enabled flag is set. A
     * NumberFormatException raised during these checks or the start forces a rollback and clears
     * the stored flag, so the next call does not retry.
     */
    public void applyLockdown() throws LockDownException {
        try {
            if (lockdownStorage.isKioskSectionExists()) {
                if (isLockdownEnabled()) {
                    startLockdown();
                }
            }
        } catch (NumberFormatException e) {
            logger.error(String.format("[%s][applyLockdown] - Error applying lockdown, err=%s", getClass(), e));
            rollbackLockdownPolicy(true);
            lockdownStorage.setLockdownEnabled(false);
        }
    }

    @Override
    public boolean isLockdownEnabled() {
        return lockdownStorage.isLockdownEnabled();
    }

    @Override
    public void startLockdown() throws LockDownException {
        try {
            // A failed notification is only logged; the kiosk thread still starts.
            messageBus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.lockdown", "start"));
        } catch (MessageBusException e) {
            logger.debug("Cannot send message bus on lockdown start", e);
        }
        // The starter thread does the actual work, so this returns before lockdown is in place and
        // while inLockdownMode is still false.
        new KioskStarterThread("Lockdown-start").start();
    }

    @Override
    public synchronized void stopLockdown() throws LockDownException {
        // Incremented before the rollback so a pending start is cancelled: a thread created when
        // the count was 3 finds 4 when it runs and returns without locking down. Because this
        // method holds the monitor, a start that is already running finishes first and is then
        // rolled back.
        stopCount++;
        rollbackLockdownPolicy(true);
        if (lockdownStorage.isKioskSectionExists()) {
            lockdownStorage.setLockdownEnabled(false);
        }
        try {
            messageBus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.lockdown", "finish"));
        } catch (MessageBusException e) {
            logger.debug("Cannot send message bus on lockdown stop", e);
        }
    }

    @Override
    public abstract void enableLaunchers();

    @Override
    public void rollbackLockdownPolicy(boolean force) {
        synchronized (this) {
            // Without force, only a completed lockdown is rolled back; force also rolls back when
            // storage says lockdown is enabled even though no start has completed here. Example:
            // inLockdownMode false with force false does nothing.
            if ((inLockdownMode) || (force && isLockdownEnabled())) {
                stopPrevention();
                enableLaunchers();
                enableSystemUi();
                recentHistoryCleaner.disableLockdownActivities();
                startAgentActivity();

                inLockdownMode = false;
            }
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an activity.
     */
    private void startAgentActivity() {
        final Intent intent = new Intent(context, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the user to the default home screen in a new task; setFlags replaces any earlier flags
     * before MULTIPLE_TASK is added.
     */
    private void startDefaultHomeActivity() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    @Override
    public void clearHistoryAndStartKiosk() {
        // A missing kiosk activity becomes an unchecked MobiControlRuntimeException, which the
        // starter thread's LockDownException handler does not catch.
        final Intent intent = RecentHistoryCleaner.getCleaningIntent(this.context);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new MobiControlRuntimeException("Unable to launch KioskActivity", e);
        }
    }

    private class KioskStarterThread extends java.lang.Thread {
        private final int stopCountAtStart = stopCount;

        private KioskStarterThread(final String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            // Holding the manager's monitor orders this with stopLockdown and
            // rollbackLockdownPolicy, so the stop check and the lockdown steps cannot interleave
            // with a stop.
            synchronized (BaseLockdownManager.this) {
                if (stopCountAtStart != stopCount) {
                    return;
                }
                try {
                    removeBlacklistsForMenuItems();
                    recentHistoryCleaner.enableLockdownActivities();
                    disableLaunchers();
                    disableSystemUi();

                    startPrevention();
                    startLockdownActivity();

                    // Set only after every step succeeds; a LockDownException leaves it false.
                    inLockdownMode = true;
                } catch (LockDownException e) {
                    logger.error("Cannot start lockdown", e);
                }
            }
        }

        /**
         * Home screen first, then the kiosk activity, then the stored enabled flag, and
         * auto-launch last.
         */
        private void startLockdownActivity() {
            startDefaultHomeActivity();
            clearHistoryAndStartKiosk();

            lockdownStorage.setLockdownEnabled(true);

            autoLaunch();
        }

        /**
         * AutoLaunchListener arms on this activate message and performs the launch pass on the
         * next resume message.
         */
        private void autoLaunch() {
            messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.lockdown.autolaunch", "activate"));
        }
    }

    /**
     * For each menu item whose URI scheme is launch, in any letter case, enables the app if it is
     * disabled and whitelists the scheme-specific part; other items are skipped. The blacklist is
     * not applied here.
     */
    private void removeBlacklistsForMenuItems() {
        LockdownProfile lockdownProfile = lockdownStorage.getCurrentProfile();

        for (LockdownMenuItem lockdownMenuItem : lockdownProfile.getMenuItemsList()) {
            if ("launch".equalsIgnoreCase(lockdownMenuItem.getUriScheme())) {
                if (!applicationManager.isApplicationEnabled(lockdownMenuItem.getPackageName())) {
                    applicationManager.enableApplicationLaunch(lockdownMenuItem.getPackageName());
                }
                pollingBlacklistManager.addAllowedActivity(lockdownMenuItem.getSchemeSpecificPart());
            }
        }

    }

    @Override
    public void startPrevention() throws LockDownException {
        for (String blockedPackage : blockedPackages) {
            pollingBlacklistManager.addBlockedPackage(blockedPackage);
        }
        for (String allowedSettingComponent : allowedSettingsComponents) {
            pollingBlacklistManager.addAllowedActivity(allowedSettingComponent);
        }

        // Enabling and applying come after all additions, so one apply covers the whole set.
        pollingBlacklistManager.setEnabled(true);
        pollingBlacklistManager.applyBlacklistSettings();

    }

    @Override
    public void stopPrevention() {
        for (String blockedPackage : blockedPackages) {
            pollingBlacklistManager.removeBlockedApplication(blockedPackage);
        }
        for (String allowedSettingComponent : allowedSettingsComponents) {
            pollingBlacklistManager.removeAllowedActivity(allowedSettingComponent);
        }
        removeAllowedActivitiesAddedByLockdownMenuItem();
        pollingBlacklistManager.applyBlacklistSettings();

    }

    /**
     * Undoes the whitelisting done by removeBlacklistsForMenuItems for the current profile, using
     * the same launch-scheme test; app enablement is left as it is.
     */
    private void removeAllowedActivitiesAddedByLockdownMenuItem() {
        final LockdownProfile lockdownProfile = lockdownStorage.getCurrentProfile();
        if (lockdownProfile == null) {
            return;
        }
        final List<LockdownMenuItem> menuItems = lockdownProfile.getMenuItemsList();

        for (LockdownMenuItem menuItem : menuItems) {
            if ("launch".equalsIgnoreCase(menuItem.getUriScheme())) {

                pollingBlacklistManager.removeAllowedActivity(menuItem.getSchemeSpecificPart());
            }
        }
    }


    public Logger getLogger() {
        return logger;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public abstract void disableLaunchers();

    /**
     * No-op by default; subclasses may override it together with disableSystemUi.
     */
    @Override
    public void enableSystemUi() {

    }

    @Override
    public void disableSystemUi() {

    }

    /**
     * New packages take effect at the next startPrevention rather than immediately, and duplicates
     * are appended as they are.
     */
    protected void addBlockedPackages(List<String> newBlockedPackages) {
        blockedPackages.addAll(newBlockedPackages);
    }

    public ApplicationManager getApplicationManager() {
        return applicationManager;
    }
}
