/*
 * Holds the enrollment flow shared by enrollment screens. It stores what the form collected into
 * settings, restarts the service connection with silent disconnect and connect commands, and
 * listens on the message bus for the outcome. receive maps bus messages onto four abstract hooks
 * (progress, success, failure, authentication) that a subclass turns into UI. The parent activity
 * is set in onCreate, where the listeners are registered; they are dropped in onDestroy or once
 * the device reports its configuration ready. The connection timeout lives here and subclasses use
 * it through the protected accessors.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.script.command.AgentWipeCommand;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.Snapshot;

public abstract class BaseEnrollmentActivityController implements MessageListener {

    /**
     * Passed to the agent manager's AD timeout lookup: 5 × 60 × 1000 = 300000 ms.
     */
    private static final int CONNECTION_TIMEOUT_ACTIVE_DIRECTORY = 5 * 60 * 1000; // 5 minutes

    /**
     * Bus destinations this controller registers for in onCreate; subclasses may append more
     * through the constructor.
     */
    private static final String[] DESTINATIONS = new String[] {
            "net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK",
            "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY",
            "net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION",
            "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED",
            "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_MISMATCHED",
            "net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED",
            "net.quaritor.mobicontrol.AUTH_DIALOG_COMPLETED"
    };

    /**
     * showError re-shows its toast once per 1000 ms tick during an extra 3000 ms window.
     */
    private static final int TOAST_DISPLAY_TIMER_TICK = 1000;

    private static final int TOAST_DISPLAY_ADDITIONAL_TIME = 3000;

    private final MessageBus messageBus;

    private final Logger logger;

    private final Snapshot snapshot;

    private final ConnectionSettings connectionSettings;

    private final SettingsStorage settingsStorage;

    private final AgentManager agentManager;

    /**
     * Built once in the constructor and used by both registerListeners and unregisterListeners, so
     * both cover the same destinations.
     */
    private final List<String> destinationsList;

    // default to 30s
    private int connectionTimeout = 30 * 1000;

    /**
     * Set by onCreate and null until then, so showError, the string lookups in receive and
     * handleError, and subclasses calling getParent all need onCreate first.
     */
    private Activity parent;

    protected BaseEnrollmentActivityController(MessageBus messageBus, Logger logger, Snapshot snapshot,
                                               ConnectionSettings connectionSettings, SettingsStorage settingsStorage,
                                               AgentManager agentManager, List<String> extraDestinations) {

        this.messageBus = messageBus;
        this.logger = logger;
        this.snapshot = snapshot;
        this.connectionSettings = connectionSettings;
        this.settingsStorage = settingsStorage;
        this.agentManager = agentManager;

        // The fixed destinations come first, then the extras in their given order, in a new list
        // owned by this controller.
        final List<String> destinations = new ArrayList<String>();
        destinations.addAll(Arrays.asList(DESTINATIONS));
        destinations.addAll(extraDestinations);

        this.destinationsList = destinations;
    }

    protected int getConnectionTimeout() {
        return connectionTimeout;
    }

    protected void setConnectionTimeout(int value) {
        connectionTimeout = value;
        logger.debug("[BaseEnrollmentActivityController][setConnectionTimeout] reset connection timeout to: %s",
                connectionTimeout);
    }

    protected void setConnectionTimeoutForActiveDirectory() {
        // Whatever the agent manager returns replaces the timeout; the 5 minute constant is only
        // the value passed in.
        connectionTimeout = agentManager.getConnectionTimeoutAD(CONNECTION_TIMEOUT_ACTIVE_DIRECTORY);
        logger.debug("[BaseEnrollmentActivityController][setConnectionTimeoutForActiveDirectory] reset connection timeout to: %s",
                connectionTimeout);
    }

    public void onCreate(Activity parent) {
        this.parent = parent;

        // Clears registrations left from an earlier onCreate before registering anew.
        unregisterListeners();
        registerListeners();
    }

    public void onDestroy() {
        unregisterListeners();
    }

    public void onIdEnrollment(EnrollmentModel results) {
        // Clears the snapshot and turns auto reconnect off, plus whatever a subclass adds, before
        // any new value is stored.
        resetConfigurationSettings();

        final boolean isDebugMode = results.isDebugMode();
        final String enrolmentId = results.getEnrollmentId();
        settingsStorage.setValue(Constants.FULL_ENROLMENT_ID, StorageValue.fromString(enrolmentId));
        agentManager.setDebugVersion(isDebugMode);

        logger.debug("[BaseEnrollmentActivityController][onIdEnrollment] connecting to server: debugMode=%s, enrollmentId=%s",
                isDebugMode, enrolmentId);

        // Disconnect then connect, so the service reconnects using the settings just stored.
        this.messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
        this.messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());

        // true makes the subclass recompute the timeout before showing progress.
        handleProgress(true);
    }

    public void onDeploymentServerEnrollment(EnrollmentModel results) {
        resetConfigurationSettings();
        // Debug mode is always off for deployment server enrollment, unlike ID enrollment, where
        // the form's choice is used.
        agentManager.setDebugVersion(false);
        // Here the model's enrollment id value is stored as the first deployment server.
        final String deployServ1 = results.getEnrollmentId();
        final String devclass = results.getDeviceClass();
        final String sitename = results.getSiteName();
        settingsStorage.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(deployServ1));
        settingsStorage.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString(devclass));
        settingsStorage.setValue(Constants.FULL_SITE_NAME, StorageValue.fromString(sitename));

        logger.debug("[BaseEnrollmentActivityController][onDeploymentServerEnrollment] Setting the Device Name to %AUTONUM%");
        settingsStorage.setValue(Constants.FULL_DEVICE_NAME, StorageValue.fromString("AndroidPlus %AUTONUM%"));

        logger.debug("[BaseEnrollmentActivityController][onDeploymentServerEnrollment] connecting to server");
        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
        messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());

        handleProgress(true);
    }

    public void disconnectSilent() {
        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
    }

    public boolean isUnEnrolledByAdmin() {
        // Returns false when the flag was never stored.
        return settingsStorage.getValue(AgentWipeCommand.UNENROLLED_BY_ADMIN).getBoolean(false);
    }

    public void removeUnenrolledByAdmin() {
        this.settingsStorage.deleteKey(AgentWipeCommand.UNENROLLED_BY_ADMIN);
    }

    @Override
    public void receive(Message message) throws MessageListenerException {
        // On an accepted enrollment, connect is sent again; the configuration-ready message is
        // what later ends the flow.
        if (message.isSameDestination("net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK")) {
            messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());
        } else if (message.isSameDestination("net.quaritor.mobicontrol.AUTH_DIALOG_COMPLETED") &&
                message.isSameAction("success")) {
            // Only a successful authentication resumes progress; false keeps the timeout chosen in
            // handleAuthentication.
            handleProgress(false);
        } else if (message.isSameDestination("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY")) {
            logger.debug("[BaseEnrollmentActivitycontroller][receive] Got device config ready %s", message);
            // we can release the controller
            unregisterListeners();
            // State is saved before handleSuccess, because the subclass may leave the activity
            // there.
            saveReadyState();

            handleSuccess();
        } else if (message.isSameDestination("net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION")) {
            handleFailure(parent.getString(R.string.str_no_connection));
        } else if (message.isSameDestination("net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED")) {
            // The server code is rebuilt from the message's extra bundle; handleError then chooses
            // authentication, failure or no action.
            final ServerCode error = ServerCode.fromBundle(message.getExtraData());
            handleError(error);
        }
    }

    public void showError(final String errorMessage) {

        // Toast and CountDownTimer need a looper thread, so the work is posted to the UI thread,
        // and this method can be called from any thread.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Toast toast = Toast.makeText(parent, errorMessage, Toast.LENGTH_LONG);
                toast.show();
                // Re-showing the same toast on each tick and on finish keeps it on screen about 3
                // s longer than LENGTH_LONG alone.
                new CountDownTimer(TOAST_DISPLAY_ADDITIONAL_TIME, TOAST_DISPLAY_TIMER_TICK) {
                    @Override
                    public void onTick(long l) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.show();
                    }
                }.start();
            }
        });
    }

    protected Logger getLogger() {
        return logger;
    }

    protected Activity getParent() {
        return parent;
    }

    protected MessageBus getMessageBus() {
        return messageBus;
    }

    protected AgentManager getAgentManager() {
        return agentManager;
    }

    protected ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }


    /**
     * Resolves a string resource id through the parent, so this also needs onCreate first.
     */
    protected void showError(final int message) {
        showError(parent.getString(message));
    }

    protected void resetConfigurationSettings() {
        // Runs at the start of both enrollment paths; overrides must call super to keep the
        // snapshot cleared and auto reconnect off.
        snapshot.clear(true);

        connectionSettings.setDisableAutoReconnect(true);
    }

    private void saveReadyState() {
        // Marks the device enrolled and its configuration received once the device-ready message
        // arrives.
        connectionSettings.setEnrolled(true);
        agentManager.setConfigReceived(true);
    }

    private void handleError(ServerCode error) {
        // Authentication codes go to handleAuthentication alone; they are no failure.
        if (EnrollmentAuthenticationHelper.isAuthenticationCode(error)) {
            handleAuthentication(error);
        } else if (isCriticalError(error)) {
            // A code that is neither authentication nor non-critical is reported with its own
            // message, or with the generic enrollment-failed string when that message is null or
            // blank.
            String errorMessage = error.getMessage(parent);
            if (errorMessage == null || errorMessage.trim().length() == 0) {
                // even if we get error, but no error message - we must inform user about it so they know enrollment has failed
                errorMessage = parent.getString(R.string.str_server_err_enrollment_failed);
            }
            handleFailure(errorMessage);
        }
    }

    private void registerListeners() {
        logger.info("[BaseEnrollmentActivityController][registerListeners] Registering enrollment listeners");

        for (String destination : destinationsList) {
            messageBus.registerListener(destination, this);
        }
    }

    private void unregisterListeners() {
        logger.info("[BaseEnrollmentActivityController][unregisterListeners] Unregistering enrollment listeners");

        for (String destination : destinationsList) {
            messageBus.unregisterListener(destination, this);
        }
    }

    /**
     * Only these three codes are non-critical; every other code but an authentication one reaches
     * handleFailure.
     */
    private static boolean isCriticalError(ServerCode error) {
        // For example, SYNC_RESULT_BAD_SNAPSHOT gives false, so handleError calls no hook and the
        // flow keeps waiting under the current timeout.
        return error != ServerCode.SYNC_RESULT_OK
                && error != ServerCode.SYNC_ENROLLMENT_OK
                && error != ServerCode.SYNC_RESULT_BAD_SNAPSHOT;
    }

    protected abstract void handleSuccess();

    /**
     * Receives text ready for display: the no-connection string or a server error message.
     */
    protected abstract void handleFailure(String errorMessage);

    /**
     * Called for codes that EnrollmentAuthenticationHelper reports as authentication codes.
     */
    protected abstract void handleAuthentication(ServerCode error);

    /**
     * Called with true when an enrollment starts, and with false after a successful authentication
     * dialog.
     */
    protected abstract void handleProgress(boolean isResetTimeout);
}
