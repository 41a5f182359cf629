/*
 * Restarts the service's connection for the "connect" script command, and ignores its arguments.
 * If the running service reports a status other than DISCONNECT or NO_CONNECTION, it posts a
 * DISCONNECT message on the message bus. When connection conditions allow, it then polls the
 * status until the connection drops or four seconds pass. It re-checks the conditions and posts
 * CONNECT_SILENT only if they hold; otherwise it logs and still reports OK.
 */
package net.quaritor.mobicontrol.script.command;

import com.google.inject.Inject;

import net.quaritor.comm.ConnectionStatus;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.advsettings.AdvancedSettingsStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.service.ServiceCommand;

@Deprecated
public class ConnectCommand implements ScriptCommand {
    /**
     * Bounds the teardown polling in milliseconds. Because a full retry delay is slept after each
     * check, the real wait can exceed this by up to one delay.
     */
    private static final long DISCONNECT_TIMEOUT = 4 * 1000;
    private final Logger logger;
    private final MessageBus messageBus;
    private final AdvancedSettingsStorage settings;

    public static final String NAME = "connect";

    @Inject
    ConnectCommand(final Logger logger,
                   final MessageBus messageBus,
                   final AdvancedSettingsStorage settings) {
        this.logger = logger;
        this.messageBus = messageBus;
        this.settings = settings;
    }

    @Override
    public CommandResult execute(final String[] args) {
        final MobiControlService service = MobiControlService.getService();

        if (service == null) {
            logger.error("service is not started");
            return CommandResult.FAILED;
        }
        // Both DISCONNECT and NO_CONNECTION count as already torn down, so only other statuses
        // send a disconnect first.
        if (service.getConnectionStatus() != ConnectionStatus.DISCONNECT && service.getConnectionStatus() != ConnectionStatus.NO_CONNECTION) {
            // Tear down the current connection before connecting again
            final long startTime = System.currentTimeMillis();
            try {
                // A bus failure here returns FAILED, so no connect is attempted.
                messageBus.sendMessage(ServiceCommand.DISCONNECT.asMessage());
                if (service.checkAllTheConditionsForConnection()) {
                    // The loop stops at the first of three events: DISCONNECT, NO_CONNECTION or
                    // timeout. Reaching the timeout is not an error, and execution goes on to the
                    // connect step.
                    while (service.getConnectionStatus() != ConnectionStatus.DISCONNECT && (System.currentTimeMillis() - startTime < DISCONNECT_TIMEOUT)
                            && service.getConnectionStatus() != ConnectionStatus.NO_CONNECTION) {
                        // We need connection status to change to disconnect before
                        // we can connect again
                        try {
                            // An interrupt is swallowed, and polling continues until a stop
                            // condition is met.
                            Thread.sleep(settings.getRetryDelay());
                        } catch (InterruptedException e) { /* ignored */ }
                    }
                } else {
                    logger.debug("[ConnectCommand][execute] Device can not connect because of connection mode!!");
                }
            } catch (final MessageBusException e) {
                logger.error("[%s][execute] - failed sending disconnect message to tear down current connection, err=%s", this.getClass(), e);
                return CommandResult.FAILED;
            }
        }
        // The conditions are checked again after teardown, so a connect is only sent when they
        // still hold.
        if (service.checkAllTheConditionsForConnection()) {
            return sendConnect();
        }
        logger.debug("[ConnectCommand][execute] Device can not connect because of connection mode!!");
        // OK is returned even though no connect message was sent.
        return CommandResult.OK;
    }

    private CommandResult sendConnect() {
        try {
            messageBus.sendMessage(ServiceCommand.CONNECT_SILENT.asMessage());
            return CommandResult.OK;
        } catch (final MessageBusException e) {
            logger.error("[%s][execute] - failed sending connect message, err=%s", this.getClass(), e);
            return CommandResult.FAILED;
        }
    }
}
