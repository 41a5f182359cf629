/*
 * Gives the storage encryption policy its own injectable notification manager; all of its
 * behaviour comes from BaseNotificationManager, which receives the context, logger and
 * pending-action manager unchanged.
 */
package net.quaritor.mobicontrol.encryption;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.BaseNotificationManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;

/**
 * The pending actions of the storage encryption policy.
 */
public class EncryptionPolicyNotificationManager extends BaseNotificationManager {

    @Inject
    public EncryptionPolicyNotificationManager(Context context, Logger logger, PendingActionManager pendingActionManager) {
        super(context, logger, pendingActionManager);
    }
}
