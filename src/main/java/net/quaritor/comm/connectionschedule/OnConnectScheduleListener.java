/*
 * Schedule callback that sends the CONNECT_SILENT service command on the message bus each time its
 * schedule fires.
 */
package net.quaritor.comm.connectionschedule;

import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.service.ServiceCommand;

/**
 * A connection window starts: asks the service to connect.
 */
public class OnConnectScheduleListener implements ScheduleListener {
    private final MessageBus messageBus;

    public OnConnectScheduleListener(MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    @Override
    public void onSchedule() {
        messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());
    }

    /**
     * The listener keeps no state beyond the bus, so removal from the schedule leaves nothing to
     * undo.
     */
    @Override
    public void onRemove() {
    }
}
