package net.quaritor.mobicontrol.cert;

import android.content.Context;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Pending action asking the user for the device password so the credential storage can be unlocked.
 * Acting on it sends the credential storage password request.
 */
public class CredentialStoragePasswordPendingAction extends PendingAction {

    public static final String DESTINATION = "net.quaritor.mobicontrol.cert.GetCredentialStoragePassword";

    public CredentialStoragePasswordPendingAction(Context context, boolean retry) {
        super(PendingActionType.CREDENTIAL_STORAGE_UNLOCK,
                context.getString(R.string.cert_pending_storage_unlock),
                context.getString(retry ? R.string.cert_pending_storage_unlock_retry : R.string.cert_pending_storage_unlock_description),
                Message.forDestination(DESTINATION));
    }
}
