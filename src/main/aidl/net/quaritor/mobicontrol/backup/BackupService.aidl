package net.quaritor.mobicontrol.backup;

import net.quaritor.mobicontrol.backup.BackupInputStream;
import net.quaritor.mobicontrol.backup.RestoreOutputStream;

interface BackupService {
    BackupInputStream getBackupInputStream();
    RestoreOutputStream getRestoreOutputStream();
}
