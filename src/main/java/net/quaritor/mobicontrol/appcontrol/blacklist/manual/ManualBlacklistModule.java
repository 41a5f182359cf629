package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Polling blacklist used by lockdown; TimerPollingBlacklist also listens on the bus.
 */
public class ManualBlacklistModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(BlacklistHandler.class).to(BlacklistChecker.class).in(Singleton.class);
        bind(PollingBlacklistManager.class).to(TimerPollingBlacklist.class);
        bind(TimerPollingBlacklist.class).in(Singleton.class);
    }
}
