/*
 * Makes every SettingsStorage injection share one UncheckingSettingsStorage, built once around the
 * single DatabaseSettingsStorage instance and the logger.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Binds SettingsStorage: the database storage behind the decorator that drops null values.
 */
public class SettingsModule extends AbstractModule {

    @Override
    protected void configure() {
        // The singleton scope lets the wrapper and any direct injection of DatabaseSettingsStorage
        // use the same object.
        bind(DatabaseSettingsStorage.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    SettingsStorage provideSettingsStorage(final DatabaseSettingsStorage storage, final Logger logger) {
        return new UncheckingSettingsStorage(storage, logger);
    }
}
