/*
 * Sends shield alerts to the server over an outgoing connection and keeps the ones that could not
 * be sent in alert storage. A send first deletes any stored copy of the alert. If the connection
 * refuses the message or throws an IOException, the alert goes back into storage. When a bus
 * message reports the CONNECTED state, every stored alert is passed through the same send path
 * again.
 */
package net.quaritor.mobicontrol.shield;

import java.io.IOException;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Base class for shield alerts that uses {@link OutgoingConnection} to send notifications to the DS server.
 */
public abstract class BaseShieldNotifier<T extends ShieldAlert> implements MessageListener {
    private final OutgoingConnection outgoingConnection;
    private final BaseShieldAlertStorage<T> shieldAlertStorage;
    private final Logger logger;
    private final SettingsStorage settingsStorage;

    /**
     * Constructor.
     * @param outgoingConnection a {@link OutgoingConnection}.
     * @param shieldAlertStorage the {@link BaseShieldAlertStorage}.
     * @param logger a {@link Logger}.
     * @param settingsStorage a {@link SettingsStorage}.
     */
    protected BaseShieldNotifier(final OutgoingConnection outgoingConnection,
            final BaseShieldAlertStorage<T> shieldAlertStorage,
            final Logger logger, final SettingsStorage settingsStorage)
    {
        this.outgoingConnection = outgoingConnection;
        this.shieldAlertStorage = shieldAlertStorage;
        this.logger = logger;
        this.settingsStorage = settingsStorage;
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        // The message action is read as a connection state name; states other than CONNECTED do
        // nothing.
        StateId newState = StateId.valueOf(message.getAction());
        if (newState == StateId.CONNECTED) {
            sendStoredAlerts();
        }
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Method to allow subclasses to retrieve the device Id.
     *
     * @return the device Id
     */
    protected String getDeviceId() {
        // Returns null when no full device id has been stored.
        return settingsStorage.getValue(Constants.FULL_DEVICE_ID).getString(null);
    }

    protected void sendAlert(final T alert) {
        final String TAG = "[sendAlert]";

        logger.debug("[%s]%s - alert: %s", me(), TAG, alert);

        logger.debug("[%s]%s - deleting alert if previously stored...", me(), TAG);
        // Deleting before sending means an alert resent from storage is kept only if this attempt
        // fails, so one alert is not stored twice.
        shieldAlertStorage.delete(alert);

        try {
            logger.debug("[%s]%s - sending alert...", me(), TAG);
            // A false result from sendMessage is handled like an IOException: the alert is stored
            // for the next CONNECTED message.
            if (!outgoingConnection.sendMessage(alert.toNotifyMsg(logger))) {
                logger.debug("[%s]%s - could not send alert - storing", me(), TAG);
                shieldAlertStorage.store(alert);
            }
        } catch (final IOException ioException) {
            logger.debug("[%s]%s - will retry later - could not send messagebus to DS because of: ",
                    me(), "[sendFileAlert]", ioException);
            // The alert is stored again here, so it is retried the next time the connection
            // reports CONNECTED.
            shieldAlertStorage.store(alert);
        }
    }

    private void sendStoredAlerts() {
        final String TAG = "[sendStoredAlerts]";

        logger.debug("[%s]%s - begin", me(), TAG);

        // The list is fetched once, and each alert in it goes through sendAlert, which deletes and
        // may re-store it.
        final List<T> storedAlerts = shieldAlertStorage.getAlerts();
        logger.debug("[%s]%s - storedAlerts: %s", me(), TAG, storedAlerts);

        for (T alert : storedAlerts) {
            sendAlert(alert);
        }

        logger.debug("[%s]%s - end", me(), TAG);
    }

    private String me() {
        return getClass().getName();
    }
}
