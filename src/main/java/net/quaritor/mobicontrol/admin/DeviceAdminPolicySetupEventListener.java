/*
 * Reacts to the pending DEVICEADMIN policy message. It runs the base listener's handling first and
 * then starts DeviceAdminPolicyActivity from the stored context, using the intent that
 * createIntent builds with no extras argument.
 */
package net.quaritor.mobicontrol.admin;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;
import net.quaritor.mobicontrol.pendingaction.BasePolicySetupEventListener;

@SubscribeTo(destinations = "net.quaritor.mobicontrol.policy.messagebus.pending.DEVICEADMIN")
public class DeviceAdminPolicySetupEventListener extends BasePolicySetupEventListener {

    @Inject
    public DeviceAdminPolicySetupEventListener(Context context, Logger logger,
                                               ModalActivityManager modalActivityManager) {

        super(context, logger, modalActivityManager);
    }

    @Override
    public void receive(Message message) {
        super.receive(message);

        Intent activityIntent = createIntent(DeviceAdminPolicyActivity.class, null);
        getContext().startActivity(activityIntent);
    }
}
