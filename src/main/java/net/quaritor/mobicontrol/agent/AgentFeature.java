/*
 * Server-configured agent features, each with the display name that prefixes its error reports,
 * and a static helper that posts such a report to the deployment server's event log over the
 * message bus.
 */
package net.quaritor.mobicontrol.agent;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Features of the agent that the server configures; a feature's failure is reported to the
 * server's event log.
 */
public enum AgentFeature {
    LOCKDOWN("Lockdown"),
    AUTHENTICATION("Authentication"),
    WEB_FILTER("Web Filter"),
    DISABLE_SETTINGS("Disable Android Settings");

    private final String displayName;

    AgentFeature(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static void reportFeatureError(final AgentFeature feature, final String message) {
        // A null feature drops the prefix: LOCKDOWN with "timeout" gives "Lockdown: timeout", and
        // null with "timeout" gives "timeout".
        final String text = (feature == null ? "" : feature.getDisplayName() + ": ") + message;
        // Looked up from the application's static injector on each call, so that injector must
        // already exist.
        final MessageBus messageBus = BaseApplication.getInjector().getInstance(MessageBus.class);
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(text, McEvent.DEVICE_ERROR, LogLevel.ERROR));
    }
}
