/*
 * Builds message-bus messages that carry an event log entry for the deployment server: the text,
 * the event id and the log level id go into a Bundle under the MESSAGE, EVENT and LOG_LEVEL keys,
 * addressed to EVENT_LOG_DESTINATION with no action.
 */
package net.quaritor.comm.deploymentserver;

import android.os.Bundle;

import net.quaritor.comm.McEvent;
import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.messagebus.Message;

/**
 * Bus messages meant for the deployment server.
 */
public final class DsMessages {
    public static final String EVENT_LOG_DESTINATION = Messages.Destinations.DS_NOTIFICATION_EVENT_LOG;
    public static final String MESSAGE = "message";
    public static final String EVENT = "event";
    public static final String LOG_LEVEL = "logLevel";

    private DsMessages() {
    }

    public static Message forEventLogMessage(String message, McEvent event) {
        // Entries logged without an explicit level default to INFO.
        return forEventLogMessage(message, event, LogLevel.INFO);
    }

    public static Message forEventLogMessage(String message, McEvent event, LogLevel logLevel) {
        final Bundle bundle = new Bundle();
        bundle.putString(MESSAGE, message);
        bundle.putInt(EVENT, event.getId());
        bundle.putInt(LOG_LEVEL, logLevel.getId());
        return Message.forDestinationAndAction(EVENT_LOG_DESTINATION, null, bundle);
    }
}
