/*
 * Binds the database name, schema version and singleton scopes for the database helper and backup
 * manager.
 */
package net.quaritor.mobicontrol.storage;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class BaseStorageModule extends AbstractModule {

    /**
     * Injected as the helper's target schema version; raising it makes the helper run the next
     * upgrade script.
     */
    private static final int STORAGE_VERSION = 6;

    @Override
    protected void configure() {

        bind(String.class).annotatedWith(StorageName.class).toInstance("settings");
        bind(Integer.class).annotatedWith(StorageVersion.class).toInstance(STORAGE_VERSION);
        bind(DatabaseHelper.class).in(Singleton.class);
        bind(DatabaseBackupManager.class).in(Singleton.class);
    }
}
