/*
 * Lockdown manager variant that blocks every launcher reported by getNonSotiLaunchers by adding it
 * to the base class's blocked-package list, instead of disabling it. Because of that, both
 * launcher hooks are left empty.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingBlacklistManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class GenericLockdownManager extends BaseLockdownManager {
    @Inject
    public GenericLockdownManager(final Context context, final ApplicationManager applicationManager, final Logger logger, final LockdownStorage lockdownStorage,
                                  final MessageBus messageBus, final PollingBlacklistManager blacklistManager,
                                  @Named("allowed Components") final List<String> allowedSettingsComponents,
                                  @Named("Blocked Packages") final List<String> blockedPackages, final RecentHistoryCleaner recentHistoryCleaner) {
        // The base must be built first, because addBlockedPackages belongs to it.
        super(context, logger, lockdownStorage, messageBus, blacklistManager, allowedSettingsComponents, blockedPackages, recentHistoryCleaner, applicationManager);
        // in generic lockdown all launchers are blocked
        addBlockedPackages(applicationManager.getNonSotiLaunchers());
    }

    @Override
    public void disableLaunchers() {
        // no launcher needed to be disabled
    }

    @Override
    public void enableLaunchers() {
        // no launchers in generic solution
    }
}
