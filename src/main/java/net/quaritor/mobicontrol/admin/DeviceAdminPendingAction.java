package net.quaritor.mobicontrol.admin;

import android.content.Context;

import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * The pending action asking the user to enable device administration; acting on it sends the
 * message that {@link DeviceAdminPolicySetupEventListener} answers.
 */
public class DeviceAdminPendingAction extends PendingAction {

    public DeviceAdminPendingAction(Context context) {
        super(PendingActionType.DEVICE_ADMIN,
                context.getString(R.string.str_pending_device_admin),
                context.getString(R.string.str_pending_device_admin_description),
                Message.forDestination(Messages.Destinations.PENDING_ACTION_DEVICE_ADMIN));
    }
}
