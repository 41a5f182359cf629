/*
 * Android service that hands out a backup binder for either of two bind actions. Its dependencies
 * are injected in onCreate because the platform, not the injector, constructs the service.
 */
package net.quaritor.mobicontrol.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import javax.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.DatabaseBackupManager;

public class BackupManager extends Service {
    private static final String INSTALLER_BACKUP_SERVICE_ACTION = "net.quaritor.mobicontrol.INSTALLER_BACKUP_SERVICE";
    private static final String BACKUP_SERVICE_ACTION = "net.quaritor.mobicontrol.BACKUP_SERVICE";

    @Inject
    private DatabaseBackupManager backupManager;

    @Inject
    private Logger logger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The @Inject fields stay null until this call, and onBind depends on them.
        BaseApplication.getInjector().injectMembers(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new BackupServiceImpl, and with it a new backup file, is created for each accepted
        // bind. Any other action returns null, so the bind gets no binder.
        if (BACKUP_SERVICE_ACTION.equals(intent.getAction()) || INSTALLER_BACKUP_SERVICE_ACTION.equals(intent.getAction())) {
            return new BackupServiceImpl(backupManager, logger);
        }
        return null;
    }
}
