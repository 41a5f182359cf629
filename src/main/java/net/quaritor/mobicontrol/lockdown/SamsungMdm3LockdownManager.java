/*
 * Adds Samsung KioskMode calls on top of enterprise launcher blocking. clearHistoryAndStartKiosk
 * wipes the recent-task list and then opens KioskActivity in a new task with no animation. The
 * system UI hooks only turn the task manager on and off; launcher handling is inherited unchanged.
 */
package net.quaritor.mobicontrol.lockdown;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.google.inject.name.Named;

import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.MobiControlRuntimeException;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingBlacklistManager;
import net.quaritor.mobicontrol.lockdown.kiosk.KioskActivity;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class SamsungMdm3LockdownManager extends EnterpriseLockdownManager {
    /**
     * Field initialisers run after the superclass constructor returns, so getContext() already
     * returns what the base class stored.
     */
    private final KioskMode kioskMode = KioskMode.getInstance(getContext());

    @Inject
    public SamsungMdm3LockdownManager(final Context context, final ApplicationManager applicationManager, final Logger logger,
                                      final LockdownStorage lockdownStorage, final MessageBus messageBus, final PollingBlacklistManager blacklistManager,
                                      @Named("allowed Components") final List<String> allowedSettingsComponents,
                                      @Named("Blocked Packages") final List<String> blockedPackages,
                                      final RecentHistoryCleaner recentHistoryCleaner) {

        super(context, applicationManager, logger, lockdownStorage, messageBus, blacklistManager, allowedSettingsComponents, blockedPackages, recentHistoryCleaner);
    }

    @Override
    public void clearHistoryAndStartKiosk() {
        // Recent tasks are wiped before the kiosk activity is launched.
        kioskMode.wipeRecentTasks();
        startKiosk();
    }

    private void startKiosk() {
        Intent intent = new Intent(getContext(), KioskActivity.class);
        // NEW_TASK is needed when starting an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            getContext().startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            // A missing KioskActivity is re-thrown as MobiControlRuntimeException, with the
            // original exception as its cause.
            throw new MobiControlRuntimeException("Unable to launch KioskActivity", e);
        }
    }

    @Override
    public void disableSystemUi() {
        // Only the task manager is restricted; enableSystemUi reverses it by passing true.
        kioskMode.allowTaskManager(false);
    }

    @Override
    public void enableSystemUi() {
        kioskMode.allowTaskManager(true);
    }

}
