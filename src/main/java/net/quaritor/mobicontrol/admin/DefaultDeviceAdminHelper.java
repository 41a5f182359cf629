/*
 * Turns device-administrator lifecycle callbacks into message-bus traffic. Activation sends the
 * onEnabled destination, which DeviceAdminNotificationManager subscribes to, then puts the device
 * into user mode through AdminModeDirector and requests a device-info report. A disable request
 * sends rollback and then suspend to the feature destination. A password change is forwarded as
 * its own destination.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.util.Assert;

public final class DefaultDeviceAdminHelper implements DeviceAdminHelper {

    private final MessageBus messageBus;
    private final AdminModeDirector adminModeDirector;

    @Inject
    public DefaultDeviceAdminHelper(MessageBus messageBus, AdminModeDirector adminModeDirector) {
        Assert.notNull(messageBus, "messageBus parameter can't be null.");

        this.messageBus = messageBus;
        this.adminModeDirector = adminModeDirector;
    }

    @Override
    public void handleAdminActivation() {
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.admin.onEnabled");

        adminModeDirector.enterUserMode();
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());
    }

    @Override
    public void handleAdminDeactivation() {
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());
    }

    @Override
    public void handleAdminDisableRequested() {
        // Unlike AdminModeDirector.rollBackPolicies, no activate message is sent first and no
        // failure-handling sender is passed.
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"));
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "suspend"));
    }

    @Override
    public void handleAdminPasswordChanged() {
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET");
    }

}
