package net.quaritor.mobicontrol.tnc;

import android.content.Context;

import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * The pending action asking the user to accept the terms and conditions; acting on it opens
 * {@link TcActivity} (see {@link TcNotificationManager}).
 */
public class TcPendingAction extends PendingAction {

    public TcPendingAction(Context context) {
        super(PendingActionType.TC_TYPE,
                context.getString(R.string.str_pending_tc),
                context.getString(R.string.str_pending_tc_description),
                Message.forDestination(Messages.Destinations.PENDING_ACTION_TC));
    }
}
