/*
 * Turns connect and disconnect requests into state machine events, and reacts to the bus messages
 * this class is subscribed to. connect() and disconnect() each send one event,
 * CONNECT_TO_ENROLLMENT, CONNECT or DISCONNECT, and only when the current state allows it.
 * receive() matches incoming messages by destination and action, where a state-change action is a
 * StateId name. On CONNECTED it either requests the root certificate or sends device info and
 * notifies listeners. DISCONNECTING and DISCONNECTED are passed on to listeners, and failed sends
 * are logged and rethrown as MessageListenerException.
 */
package net.quaritor.comm.communication;

import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.comm.CommBinaryDataMsg;
import net.quaritor.comm.CommBinaryDataSubType;
import net.quaritor.comm.CommEventLogMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.communication.processing.DeviceInfoProvider;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.snapshot.Snapshot;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.ssl.LocalKeyStore;

/**
 * System wide communication manager: It is responsible for connecting to the dst server using the saved parameters.
 */
@SubscribeTo(destinations = {
        "net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED",
        "net.quaritor.mobicontrol.CONNECTION_MANAGER",
        DsMessages.EVENT_LOG_DESTINATION
})
public class CommunicationManager implements MessageListener {
    // On CONNECTED, this decides whether only a root certificate request goes out or the normal
    // device info and onConnected path runs.
    private final LocalKeyStore localKeyStore;

    private final StateMachineApi stateMachine;
    private final ConnectionSettings settings;
    private final DeviceInfoProvider deviceInfoProvider;
    private final OutgoingConnection connection;
    private final Snapshot snapshot;

    private final Logger logger;
    // Listeners are held in registration order, and add() does no duplicate check, so a listener
    // added twice is notified twice; remove() drops only its first occurrence.
    private final List<CommunicationManagerListener> communicationManagerListenerList;

    /**
     * Construction communication manager.
     *
     * @param stateMachine        - instance of {@link net.quaritor.comm.communication.statemachine.StateMachineApi}
     * @param settings            - instance of {@link net.quaritor.comm.communication.settings.ConnectionSettings}
     * @param connection          - instance of {@link net.quaritor.comm.communication.processing.OutgoingConnection}
     * @param deviceAdminManager  - instance of {@link net.quaritor.mobicontrol.admin.DeviceAdministrationManager}
     * @param deviceInfoProvider  - instance of {@link net.quaritor.comm.communication.processing.DeviceInfoProvider}
     * @param snapshot            - module responsible for saving and clearing of incremental devices data
     * @param logger              - instance of {@link net.quaritor.mobicontrol.logging.Logger}
     * @param localKeyStore       - local key store
     */
    @Inject
    public CommunicationManager(StateMachineApi stateMachine,
                                ConnectionSettings settings,
                                OutgoingConnection connection,
                                DeviceInfoProvider deviceInfoProvider,
                                DeviceAdministrationManager deviceAdminManager,
                                Snapshot snapshot,
                                Logger logger,
                                LocalKeyStore localKeyStore) {
        this.localKeyStore = localKeyStore;
        Assert.notNull(stateMachine, "stateMachine parameter can't be null.");
        Assert.notNull(settings, "settings parameter can't be null.");
        Assert.notNull(connection, "connection parameter can't be null.");
        Assert.notNull(deviceInfoProvider, "deviceInfoProvider parameter can't be null.");
        Assert.notNull(deviceAdminManager, "deviceAdminManager parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.stateMachine = stateMachine;
        this.settings = settings;
        this.deviceInfoProvider = deviceInfoProvider;
        this.connection = connection;
        this.snapshot = snapshot;
        this.logger = logger;
        communicationManagerListenerList = new LinkedList<>();
    }

    /**
     * Communication manager connecting to server using ( enrollment or regular ) connection.
     */
    public void connect() {
        // "Connected" includes the in-progress states, so calling connect() while CONNECTING or
        // ENROLLING sends no event. For example, from DISCONNECTED with no deployment servers,
        // isEnrollmentMode() is true and CONNECT_TO_ENROLLMENT is sent.
        if (!isConnected(stateMachine.getCurrentState())) {
            logger.debug("[CommunicationManager][connect] stateMachine current state [%s]", stateMachine.getCurrentState());
            if (settings.isEnrollmentMode()) {
                stateMachine.handleEvent(StateEvent.CONNECT_TO_ENROLLMENT);
            } else {
                stateMachine.handleEvent(StateEvent.CONNECT);
            }
        }
    }

    /**
     * Communication manager disconnecting from server.
     */
    public void disconnect() {
        StateId currentState = stateMachine.getCurrentState();
        // This check is the exact complement of the one in connect(), so from DISCONNECTING or
        // DISCONNECTED nothing is sent and the call does nothing.
        if (isConnected(currentState)) {
            stateMachine.handleEvent(StateEvent.DISCONNECT);
        }
    }

    /**
     * Adding a communication manager listener.
     *
     * @param listener listener to add
     */
    public void addListener(CommunicationManagerListener listener) {
        communicationManagerListenerList.add(listener);
    }

    /**
     * Removing a communication manager listener.
     *
     * @param listener listener to remove
     */
    public void removeListener(CommunicationManagerListener listener) {
        communicationManagerListenerList.remove(listener);
    }

    public void reloadConfiguration() {

    }

    /**
     * Message receiver for the subscribed messages.
     *
     * @param message the message to receive
     */
    @Override
    public void receive(Message message) throws MessageListenerException {
        logger.debug("[CommunicationManager][receive] - message=" + message);
        // The branches are tested in order and only the first match runs; a message that matches
        // none of them is logged and otherwise ignored.
        if (isConnectedMessage(message)) {
            handleConnectedMessage();
        } else if (isSendDeviceInfoMessage(message)) {
            StateId currentState = stateMachine.getCurrentState();
            if (StateId.CONNECTED == currentState) {
                // A device info request resets the snapshot with false, which keeps the snapshot
                // id, and it is silently dropped unless the state is exactly CONNECTED.
                sendDeviceInfo(false);
            }
        } else if (message.isSameDestination(DsMessages.EVENT_LOG_DESTINATION)) {
            // Like send_device_info, an event log entry outside CONNECTED is dropped without error.
            if (StateId.CONNECTED == stateMachine.getCurrentState()) {
                // The extras bundle is expected to carry the message text, event and log-level
                // entries under the DsMessages keys.
                sendEventLogEntry(message.getExtraData());
            }
        } else if (isEnrolling(message)) {
            // Entering ENROLLING sends device info with the snapshot id reset. Unlike CONNECTED,
            // it does not consult the key store and does not notify listeners.
            sendDeviceInfo(true);
        } else if (isDisconnectingMessage(message)) {
            fireOnDisconnecting();
        } else if (isDisconnectedMessage(message)) {
            fireOnDisconnected();
        }

    }

    private void fireOnDisconnected() {
        for (CommunicationManagerListener listener : communicationManagerListenerList) {
            listener.onDisconnected();
        }
    }

    private void fireOnDisconnecting() {
        for (CommunicationManagerListener listener : communicationManagerListenerList) {
            listener.onDisconnecting();
        }
    }

    // The two outcomes are exclusive: while a root certificate is required, this message sends no
    // device info and calls no onConnected.
    private void handleConnectedMessage() throws MessageListenerException {
        if (localKeyStore.isRootRequired()) {
            sendRootCertificateRequest();
        } else {
            sendDeviceInfo(true);

            // Listeners are notified only after sendDeviceInfo returns, so if the send throws, no
            // listener sees onConnected.
            for (CommunicationManagerListener listener : communicationManagerListenerList) {
                listener.onConnected();
            }
        }
    }

    private void sendRootCertificateRequest() throws MessageListenerException {
        try {
            // The binary data message uses the root-certificate subtype and is marked as a request
            // before being sent through sendMessage, not sendNotify.
            CommBinaryDataMsg message = new CommBinaryDataMsg(logger, CommBinaryDataSubType.BT_ROOT_CERT.getId());
            message.setRequest();
            connection.sendMessage(message);
        } catch (IOException e) {
            logger.error("[CommunicationManager][receive] Failed to send device info", e);
            throw new MessageListenerException(e);
        }
    }

    // Four states count as connected: CONNECTED, CONNECTING, ENROLLING and
    // CONNECTING_TO_ENROLLMENT_SERVER. Both connect() and disconnect() rely on this one test.
    private static boolean isConnected(StateId currentState) {
        return currentState == StateId.CONNECTED ||
                currentState == StateId.CONNECTING ||
                currentState == StateId.ENROLLING ||
                currentState == StateId.CONNECTING_TO_ENROLLMENT_SERVER;
    }

    private static boolean isEnrolling(Message message) {
        return message.isSameDestination("net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED") &&
                message.isSameAction(StateId.ENROLLING.name());
    }

    private static boolean isSendDeviceInfoMessage(Message message) {
        return message.isSameDestination("net.quaritor.mobicontrol.CONNECTION_MANAGER") &&
                message.isSameAction("send_device_info");
    }

    private static boolean isConnectedMessage(Message message) {
        return message.isSameDestination("net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED") &&
                message.isSameAction(StateId.CONNECTED.name());
    }

    private static boolean isDisconnectingMessage(Message message) {
        return message.isSameDestination("net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED") &&
                message.isSameAction(StateId.DISCONNECTING.name());
    }

    private static boolean isDisconnectedMessage(Message message) {
        return message.isSameDestination("net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED") &&
                message.isSameAction(StateId.DISCONNECTED.name());
    }

    // The snapshot is cleared before the message is prepared, and any Exception is caught, runtime
    // ones included. So a failure in clearing, preparing or sending aborts the send and reaches
    // the caller as MessageListenerException.
    private void sendDeviceInfo(boolean resetSnapshotId) throws MessageListenerException {
        try {
            snapshot.clear(resetSnapshotId);
            CommMsgBase msg = deviceInfoProvider.prepareDeviceInfoMessage();
            connection.sendNotify(msg);
        } catch (Exception e) {
            logger.error("[CommunicationManager][receive] Failed to send device info", e);
            throw new MessageListenerException(e);
        }
    }

    private void sendEventLogEntry(Bundle entry) throws MessageListenerException {
        try {
            // Bundle.getInt returns 0 for a missing key and getString returns null, so an
            // incomplete bundle still produces a message rather than an error here.
            connection.sendNotify(new CommEventLogMsg(logger, entry.getString(DsMessages.MESSAGE),
                    entry.getInt(DsMessages.EVENT), entry.getInt(DsMessages.LOG_LEVEL)));
        } catch (IOException e) {
            logger.error("[CommunicationManager][receive] Failed to send event log entry", e);
            throw new MessageListenerException(e);
        }
    }

    // Only the exact DISCONNECTED state counts, so during DISCONNECTING both this method and
    // isConnected() return false.
    public boolean isDisconnected() {
        StateId currentState = stateMachine.getCurrentState();
        return currentState == StateId.DISCONNECTED;
    }
}
