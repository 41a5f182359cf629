/*
 * Reacts to an error or result code from the server. The integer code is mapped to a ServerCode
 * and recorded in the event journal, then logged and broadcast as ERROR_MESSAGE_RECEIVED. If the
 * code asks for it, the state machine is driven to disconnect. A per-code action follows: clearing
 * the snapshot, storing an Auth/AuthType value and requesting a silent disconnect, or finishing
 * enrolment. All three enrolment outcomes first delete the full enrolment ID and set connection
 * mode 0 through the service singleton, then broadcast their own action. These steps run in a
 * fixed order, so the journal, log and broadcast happen for every code before any code-specific
 * action.
 */
package net.quaritor.comm.handlers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.CommErrorMsg;
import net.quaritor.comm.CommException;
import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.Snapshot;

public class ErrorMessageHandler extends MessageHandlerBase<CommErrorMsg> {

    private final Snapshot snapshot;
    private final MessageBus messageBus;
    private final Context context;
    private final EventJournal eventJournal;
    private final ConnectionSettings connectionSettings;
    private final SettingsStorage settingsStorage;
    private final StateMachineApi stateMachine;

    @Inject
    public ErrorMessageHandler(Snapshot snapshot, MessageBus messageBus, Context context,
                               OutgoingConnection connection, Logger logger, EventJournal eventJournal,
                               ConnectionSettings connectionSettings, SettingsStorage settingsStorage,
                               StateMachineApi stateMachine) {
        super(connection, logger);
        this.snapshot = snapshot;
        this.messageBus = messageBus;
        this.context = context;
        this.eventJournal = eventJournal;
        this.connectionSettings = connectionSettings;
        this.settingsStorage = settingsStorage;
        this.stateMachine = stateMachine;
    }

    @Override
    public void handle(CommErrorMsg message) throws CommException {

        final ServerCode code = ServerCode.getErrorFromCode(message.getErrorCode());
        addEventToLogJournal(code);
        logServerResponse(code);
        notifyListenersMessage(code);
        // The DISCONNECT event is fired only from states other than DISCONNECTED and
        // DISCONNECTING, so a code arriving while the link is already down or going down does not
        // feed the event again.
        if (code.shouldDisconnect() && stateMachine.getCurrentState() != StateId.DISCONNECTED
                && stateMachine.getCurrentState() != StateId.DISCONNECTING) {
            stateMachine.handleEvent(StateEvent.DISCONNECT);
        }

        // This switch runs after the disconnect check, so a code that both disconnects and has a
        // case below gets both effects.
        switch (code) {
            case SYNC_RESULT_BAD_SNAPSHOT:
                snapshot.clear(false);
                break;
            case SYNC_RESULT_AUTH_FAIL:
            case SYNC_RESULT_AUTH_REQUIRED:
                // Both plain authentication codes store 0 under Auth/AuthType, while the "simple"
                // pair below stores 2. A silent disconnect is requested after the value is
                // written.
                settingsStorage.setValue(
                        StorageKey.forSectionAndKey(
                                "Auth",
                                "AuthType"),
                        StorageValue.fromInt(0));
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
                break;
            case SYNC_RESULT_AUTH_SIMPLE_FAIL:
            case SYNC_RESULT_AUTH_SIMPLE_REQUIRED:
                settingsStorage.setValue(
                        StorageKey.forSectionAndKey(
                                "Auth",
                                "AuthType"),
                        StorageValue.fromInt(2));
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
                break;
            case SYNC_ENROLLMENT_OK:
                handleEnrolmentResponse();
                break;
            case SYNC_ENROLLMENT_METHOD_MISMATCH:
                handleEnrolmentMethodMismatchError();
                break;
            case SYNC_ENROLLMENT_VERSION_ERROR:
            case SYNC_ENROLLMENT_ID_NOT_FOUND:
                handleEnrolmentFailedError();
                break;
            default:
                // Unlisted codes only get this extra log line, which prints the whole message
                // rather than the mapped code.
                getLogger().error("CommErrorMsg:Error code [%s]", message.toString());
                break;
        }
    }

    /**
     * The code's own bundle is merged first, then the localized text is added under "error",
     * overwriting any "error" entry the code bundle already had. The message has no action.
     */
    private void notifyListenersMessage(ServerCode code) {
        Bundle bundle = new Bundle();
        bundle.putAll(code.toBundle());
        bundle.putString("error", code.getMessage(context));
        messageBus.sendMessageSilently(new Message("net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED", null, bundle));
    }

    /**
     * The enrolled flag is stored before the mode switch and broadcast, so listeners reacting to
     * ENROLLMENT_OK already see the device as enrolled.
     */
    private void handleEnrolmentResponse() {
        connectionSettings.setEnrolled(true);
        switchFromEnrolmentToNormalMode();
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK");
    }

    private void handleEnrolmentMethodMismatchError() {
        switchFromEnrolmentToNormalMode();
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_MISMATCHED");
    }

    private void handleEnrolmentFailedError() {
        switchFromEnrolmentToNormalMode();
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED");
    }

    /**
     * Shared by every enrolment outcome: deleting the stored full enrolment ID and setting
     * connection mode 0 happen whether enrolment succeeded or failed.
     */
    private void switchFromEnrolmentToNormalMode() {
        settingsStorage.deleteKey(Constants.FULL_ENROLMENT_ID);
        MobiControlService.getService().setConnectionMode(0);
    }

    /**
     * Logged at error level for every code, including success codes.
     */
    private void logServerResponse(ServerCode code) {
        final String message = code.getMeaning();
        final int intCode = code.getError();
        getLogger().error("Server response [%d][%s]", intCode, message);
    }

    /**
     * No journal entry is made when the localized text is empty, or for the two OK codes.
     * SYNC_RESULT_ERROR_NONACTIVE is journaled as an error and every other code as a warning.
     */
    private void addEventToLogJournal(ServerCode code) {
        final String message = code.getMessage(context);

        if (!TextUtils.isEmpty(message)
             && (code != ServerCode.SYNC_ENROLLMENT_OK && code != ServerCode.SYNC_RESULT_OK)) {
            if (code != ServerCode.SYNC_RESULT_ERROR_NONACTIVE) {
                eventJournal.warningEvent(message);
            } else {
                eventJournal.errorEvent(message);
            }
        }
    }
}
