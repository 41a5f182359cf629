/*
 * Sends geofence alerts to the server and keeps any that cannot be sent in GeofenceAlertStorage.
 * When the device-ready message arrives on the message bus, stored alerts are sent again and each
 * one that succeeds is deleted. Sending and flushing lock the same monitor, so a new alert and a
 * flush never run at once.
 */
package net.quaritor.mobicontrol.geofence;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.settings.SettingsStorage;

@SubscribeTo(destinations = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY")
public class GeofenceEventNotifier implements MessageListener {

	private final Logger logger;
	private final SettingsStorage storage;
	private final OutgoingConnection connection;
	private final GeofenceAlertStorage geofenceAlertStorage;

	@Inject
	public GeofenceEventNotifier(final Logger logger, final SettingsStorage storage, final OutgoingConnection connection,
			final GeofenceAlertStorage geofenceAlertStorage) {
		this.logger = logger;
		this.storage = storage;
		this.connection = connection;
		this.geofenceAlertStorage = geofenceAlertStorage;
	}

	public void notifyServer(final GeofenceAlert data) {
		synchronized (this) {
			// A false return or an IOException both leave the alert stored for the next
			// device-ready message.
			if (!internalNotifyServer(data)) {
				geofenceAlertStorage.store(data);
			}
		}
	}

	private boolean internalNotifyServer(final GeofenceAlert data) {
		// null is passed as the default for the stored device id.
		final String deviceId = storage.getValue(Constants.FULL_DEVICE_ID).getString(null);
		boolean sendMessage;
		try {
			sendMessage = connection.sendMessage(data.toNotifyMsg(deviceId, logger));
		} catch (final IOException x) {
			logger.error("[GeofenceEventNotifier][notifyServer] could not send messagebus to DS because of: ", x);
			sendMessage = false;
		}
		return sendMessage;
	}

	@Override
	public void receive(final Message message) throws MessageListenerException {
		sendPendingNotification();
	}

	private void sendPendingNotification() {
		synchronized (this) {
			for (final GeofenceAlert data : geofenceAlertStorage.getAlerts()) {
				// Alerts that fail again stay stored for a later flush.
				if (internalNotifyServer(data)) {
					geofenceAlertStorage.delete(data);
				}
			}
		}
	}

}
