/*
 * Schedule callback that sends the DISCONNECT_SILENT service command on the message bus each time
 * its schedule fires.
 */
package net.quaritor.comm.connectionschedule;

import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.service.ServiceCommand;

/**
 * A connection window ends: asks the service to disconnect without a reconnect retry.
 */
public class OnDisconnectScheduleListener implements ScheduleListener {
    private final MessageBus messageBus;

    public OnDisconnectScheduleListener(MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    @Override
    public void onSchedule() {
        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
    }

    /**
     * The listener keeps no state beyond the bus, so removal from the schedule leaves nothing to
     * undo.
     */
    @Override
    public void onRemove() {
    }
}
