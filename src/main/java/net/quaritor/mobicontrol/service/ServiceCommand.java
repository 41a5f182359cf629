package net.quaritor.mobicontrol.service;

import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.messagebus.Message;

/**
 * Commands for the agent service. As a bus message the command goes to
 * {@link Messages.Destinations#SERVICE_COMMAND} with the command name as action; MobiControlService
 * reads the name from the "params" extra of its start intent.
 */
public enum ServiceCommand {
    CONNECT,
    CONNECT_SILENT,
    DISCONNECT,
    DISCONNECT_SILENT,
    RECONNECT,
    SEND_DEVICEINFO,
    SETTINGS_REQUIRED,
    LOAD_CONFIG,
    SEND_DEVICE_INFO_AND_UNENROLL,
    SET_FOREGROUND,
    SET_BACKGROUND;

    public Message asMessage() {
        return Message.forDestinationAndAction(Messages.Destinations.SERVICE_COMMAND, name());
    }
}
