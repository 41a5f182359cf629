/*
 * Runs the device's connection to its management server as an Android service and serialises every
 * command sent to it. onCreate injects the dependencies and registers the service as a
 * communication listener. It then runs initialize on the calling thread, which validates or
 * restores the agent configuration, connects when persistent mode or the schedule allows it, and
 * sets isInitialized. Only after that does it start one worker thread. onStartCommand and
 * onDisconnected put intents on a synchronised queue, and the worker drains it in order, turning
 * each intent's "params" extra into a ServiceCommand. The worker loop and onBind both depend on
 * isInitialized, which onDestroy clears to stop the worker.
 */
package net.quaritor.mobicontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.SotiApplication;
import net.quaritor.comm.ConnectionStatus;
import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.comm.communication.CommunicationManagerListener;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.connectionschedule.ConnectionScheduleManager;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.hardware.DefaultNetworkInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.tnc.AgentTcState;
import net.quaritor.mobicontrol.tnc.TcStorage;
import net.quaritor.mobicontrol.ui.SplashActivity;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

import org.jetbrains.annotations.Nullable;

public class MobiControlService extends Service implements CommunicationManagerListener {
	
	/**
	 * checkAndStartConnection only ever yields OK or NO_NETWORK.
	 */
	enum ConnectionProblem {
		OK,
		NEED_TO_ENROLL,
		NO_NETWORK,
		INVALID_AGENT
	}
	
	public static final int ONE_SECOND = 1000;
    public static final int HALF_SECOND = 500;
    private static final int BIND_TIMEOUT = 5000;
	/**
	 * The same id is passed to both startForeground and notify, so both calls refer to one
	 * notification.
	 */
	private static final int FOREGROUND_SERVICE_ID = -559079763;
	
	/**
	 * Set in onCreate after injection and cleared in onDestroy, so getService returns null outside
	 * that window.
	 */
	@Deprecated
	private static MobiControlService self = null;
	/**
	 * Static and shared by all instances; it is used only to number the worker thread names.
	 */
	private static int serviceQueueCount = 0;
	private IBinder bind = new MobiControlService.LocalBinder();
	/**
	 * Guarded by the synchronized getter and setter; 0 is the value killConnectionManually writes.
	 */
	private int connectionMode = 0;
	@Inject
	private DeviceAdministrationManager administrationManager;
	@Inject
	private ConnectionSettings connectionSettings;
	@Inject
	private AgentManager agentManager;
	@Inject
	private ConnectionScheduleManager connectionManager;
	@Inject
	private CommunicationManager communicationManager;
	@Inject
	private Logger logger;
	@Inject
	private DefaultNetworkInfo defaultNetworkInfo;
	@Inject
	private SotiApplication informer;
	@Inject
	private Scheduler scheduler;
	@Inject
	private TcStorage tcStorage;
	@Inject
	private Environment environment;
	@Inject
	private FileSystem fileSystem;
	@Inject
	private MessageBus messageBus;
	@Inject
	private AdminModeDirector adminModeDirector;
	private Thread serviceQueue;
	/**
	 * Filled by onStartCommand and onDisconnected and emptied only by processQueue; the list's own
	 * monitor is also used for wait and notifyAll.
	 */
	private final List<Intent> queue = Collections.synchronizedList(new ArrayList<Intent>());
	/**
	 * Volatile because the binder thread in onBind and the worker thread read it while the
	 * lifecycle methods write it.
	 */
	private volatile boolean isInitialized = false;
	
	/**
	 * Set by RECONNECT just before disconnecting, so the onDisconnected that follows queues
	 * CONNECT_SILENT; any start of a connection clears it.
	 */
	private volatile boolean reconnectionScheduled;
	
	public static MobiControlService getService() {
		return getSelf();
	}
	
	public synchronized void setConnectionMode(final int dmMode) {
		connectionMode = dmMode;
		// Mirrors the mode into the application object, so both copies change under this service's
		// lock.
		informer.setEnrolmentMode(dmMode);
	}
	
	public synchronized int getConnectionMode() {
		return connectionMode;
	}
	
	public ConnectionStatus getConnectionStatus() {
		return informer.getConnectionStatus();
	}
	
	/**
	 * Polls in waits of at most 500 ms until initialized or until more than 5000 ms have passed,
	 * so at full-length waits it gives up after about eleven rounds. An interrupt ends the loop
	 * early. A null binder is returned if initialization never finished.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		logger.info("MobiControlService::onBind");
		try {
			boolean isTimeout = false;
			long start = System.currentTimeMillis();
			while (!isInitialized() && !isTimeout) {
				synchronized (this) {
					wait(HALF_SECOND);
				}
				long end = System.currentTimeMillis();
				isTimeout = (end - start) > BIND_TIMEOUT;
			}
		} catch (InterruptedException e) {
			logger.error("Critical:server is not initialized!!!");
		}
		logger.error(String.format("%s service bound! [%s]", getClass().getSimpleName(), Thread.currentThread().getName()));
		logger.debug("MobiControlService::onBind exit");
		return isInitialized() ? bind : null;
	}
	
	public void killConnectionManually() {
		setConnectionMode(0);
		killConnection();
	}
	
	public boolean checkAllTheConditionsForConnection() {
		// && binds tighter than ||, so schedule mode counts only while inside the schedule;
		// initialize tests the same two cases.
		return connectionManager.isPersistentModeEnabled() ||
				connectionManager.isScheduleModeEnabled() && connectionManager.isInsideSchedule();
	}
	
	/**
	 * Initialize communication layer
	 */
	private void initialize() {
		// An unconfigured agent skips connecting, but the service is still marked initialized and
		// the startup message still goes out, so onBind and the worker are not blocked.
		if (validateConnectionSettings()) {
			if (connectionManager.isPersistentModeEnabled()) {
				checkAndStartConnection();
			} else if (connectionManager.isScheduleModeEnabled() && connectionManager.isInsideSchedule()) {
				checkAndStartConnection();
			}
		}
		// Must be true before startInitThread starts the worker, because processQueue loops only
		// while this flag holds.
		isInitialized = true;
		messageBus.sendMessageAsync("net.quaritor.mobicontrol.service.startup");
	}
	
	private boolean isInitialized() {
		return isInitialized;
	}
	
	public void startConnection() {
		// Clearing the flag here stops the next onDisconnected from queueing another reconnect.
		reconnectionScheduled = false;
		logger.debug("[MobiControlService][startConnection] Connecting");
		communicationManager.connect();
	}
	
	/**
	 * Returns true and reports DISCONNECT on success; if disconnect throws, it re-broadcasts the
	 * unchanged status and returns false.
	 */
	public boolean killConnection() {
		boolean result = false;
		try {
			logger.debug("[MobiControlService][killConnection] disconnecting");
			communicationManager.disconnect();
			informer.sendConnectionStatusChanged(ConnectionStatus.DISCONNECT, null);
			result = true;
		} catch (final Exception e) {
			logger.error("kill Connection failed", e);
			informer.sendConnectionStatusChanged(informer.getConnectionStatus(), null);
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

        // Every @Inject field is null until this call, so nothing above it may touch them.
        BaseApplication.getInjector().injectMembers(this);

        setSelf(this);
		communicationManager.addListener(this);
		try {
			logger.info("MobiControlService started");
			// Runs initialize on this thread and then starts the worker; its own failures are
			// caught inside it and stop the service.
			startInitThread();
		} catch (Exception e) {
			stopSelf();
			logger.error("initCommonClasses faield", e);
		}
		logger.info("MobiControlService::onCreate exit");
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		logger.info("MobiControlService::onStartCommand enter [%s]", intent);
		// Covers a start command arriving when no worker was created, for example after
		// initialization failed.
		if (serviceQueue == null) {
			startQueueProcessorThread();
		}
		// A null intent, as delivered to a restarted sticky service, is queued as is and skipped
		// by processQueue.
		addIntentToQueue(intent);
		logger.info("MobiControlService::onStartCommand exit");
		return Service.START_STICKY;
	}
	
	private void addIntentToQueue(final Intent intent) {
		queue.add(intent);
		// notifyAll needs the list's monitor; it wakes a worker waiting in processQueue before its
		// one-second timeout ends.
		synchronized (queue) {
			queue.notifyAll();
		}
	}
	
	@Override
	public void onDestroy() {
		logger.debug("[MobiControlService][onDestroy] - begin");
		super.onDestroy();
		// Disconnects before clearing isInitialized; the worker notices the cleared flag within
		// about one second, at its next loop check.
		serviceDisconnect();
		communicationManager.removeListener(this);
		isInitialized = false;
		setSelf(null);
		logger.debug("[MobiControlService][onDestroy] - end");
	}
	
	@Override
	public void onDisconnecting() {

	}
	
	@Override
	public synchronized void onDisconnected() {
		// A scheduled reconnect goes through the queue rather than connecting here, so it runs
		// after any commands already waiting.
		if (reconnectionScheduled) {
			logger.debug("[MobiControlService][onDisconnected] Reconnection is scheduled - connecting");
			final Intent intent = new Intent("dummy");
			intent.putExtra("params", ServiceCommand.CONNECT_SILENT.name());
			addIntentToQueue(intent);
		} else if (!connectionSettings.isAutoReconnectDisabled()
				&& checkAllTheConditionsForConnection()
				&& !tcStorage.getAgentTcState().equals(AgentTcState.FIRST_ENROLLMENT_TC_REJECTED)) {
			// Otherwise it retries after the configured delay through handler message 0, unless
			// auto-reconnect is off, the mode does not allow a connection, or the first-enrolment
			// terms were rejected.
			handler.sendEmptyMessageDelayed(0, connectionSettings.getRetryDelay());
		}
	}

	@Override
	public void onConnected() {

	}
	
	
	/**
	 * Validate if general settings are present to open and MC Connection
	 *
	 * @return true if settings are valid and false if settings are not valid
	 */
	private synchronized boolean validateConnectionSettings() {
		// When not configured, it tries external storage and then a database restore, and the
		// result is whatever isConfigured reports afterwards.
		boolean result = agentManager.isConfigured();
		if (!result) {
			logger.info("fill database from backup or SD card");
			agentManager.loadConfigurationFromExternalStorage();
			agentManager.attemptDatabaseRestore();
			result = agentManager.isConfigured();
		}
		return result;
	}
	
	private void startInitThread() {
		try {
			initialize();
			logger.debug("+++ service created and ready to use");
			if (serviceQueue == null) {
				startQueueProcessorThread();
			}
		} catch (final Exception e) {
			logger.error("MobiControlService Initialize() errors", e);
			stopSelf();
		}
	}
	
	private Thread createServiceQueue() {
		logger.debug("Creating service queue worker thread");
		// A count of 1000 is still used, and 1001 resets it to 0, so thread names run from
		// "serviceQueue 0" to "serviceQueue 1000".
		if (serviceQueueCount > ONE_SECOND) {
			serviceQueueCount = 0;
		}
		return new Thread(new Runnable() {
			@Override
			public void run() {
				processQueue();
				logger.debug("processQueue worker thread");
			}
		}, "serviceQueue " + serviceQueueCount++);
	}
	
	private void startQueueProcessorThread() {
		serviceQueue = createServiceQueue();
		serviceQueue.start();
	}
	
	private void processQueue() {
		// Commands run one at a time in arrival order; an empty queue after the wait gives a null
		// intent and the loop simply goes round again.
		while (isInitialized) {
			try {
				if (queue.isEmpty()) {
                    synchronized (queue) {
                        queue.wait(ONE_SECOND);
                    }
                }
				// If something is in queue:
				final Intent intent = queue.isEmpty() ? null : queue.remove(0);
				
				if (intent != null) {
					logger.debug("[MobiControlService][processQueue] Pending commands: " + queue.size());
					processServiceCommand(intent);
				}
			} catch (final Exception e) {
				// Any failure in a command, including an unknown command name, is logged here and
				// the loop carries on with the next item.
				logger.debug("[MobiControlService][processQueue] exception: ", e);
			}
		}
	}
	
	private void processServiceCommand(final Intent intent) {
		final String commandStr = intent.getStringExtra("params");
		// Intents without "params" are dropped; a name that matches no ServiceCommand makes
		// valueOf throw IllegalArgumentException.
		if (commandStr != null) {
			final ServiceCommand command = ServiceCommand.valueOf(commandStr);
			processServiceCommand(command);
		}
	}
	
	private synchronized void processServiceCommand(final ServiceCommand command) {
		logger.info("Service command [%s] arrive", command);
		switch (command) {
			case CONNECT:
			case CONNECT_SILENT:
				startConnectionSilently();
				break;
			case DISCONNECT_SILENT:
				killConnectionAndSchedule();
				break;
			case DISCONNECT:
				killConnectionManually();
				break;
			// When connected, the flag is set before the manual disconnect so the resulting
			// onDisconnected queues CONNECT_SILENT; the manual disconnect also resets the
			// connection mode to 0.
			case RECONNECT:
				if (communicationManager.isDisconnected()) {
					startConnectionSilently();
				} else {
					scheduleReconnection();
					killConnectionManually();
				}
				break;
			case SEND_DEVICEINFO:
				pushDeviceInfo();
				break;
			case SETTINGS_REQUIRED:
				releaseConnectionAndSetWelcomeScreen();
				break;
			case LOAD_CONFIG:
				updateConfiguration();
				break;
			case SEND_DEVICE_INFO_AND_UNENROLL:
				pushDeviceInfoAndUnenroll();
				break;
			case SET_FOREGROUND:
				makeForeground();
				break;
			case SET_BACKGROUND:
				makeBackground();
				break;
			default:
				// Thrown to processQueue, which logs it.
				throw new IllegalStateException("Unsupported service command: " + command.toString());
		}
	}
	
	private void scheduleReconnection() {
		logger.debug("[MobiControlService][scheduleReconnection] Scheduling reconnection");
		reconnectionScheduled = true;
	}
	
	/**
	 * Sent on the queue's thread, so the device info goes out before a disconnect queued after it.
	 */
	private void pushDeviceInfo() {
		queueSendDeviceInfoMessageForConnectionManager();
	}
	
	private void queueSendDeviceInfoMessageForConnectionManager() {
		// Sends the device-info request to the connection manager over the message bus.
		messageBus.sendMessageSilently(net.quaritor.mobicontrol.messagebus.Message.forDestinationAndAction("net.quaritor.mobicontrol.CONNECTION_MANAGER", "send_device_info"));
	}
	
	private void pushDeviceInfoAndUnenroll() {
		// The device-info request is sent before the agent is reset and before the UI restart
		// message.
		queueSendDeviceInfoMessageForConnectionManager();
		resetAgentAndReturnToEnrollmentPage();
		messageBus.sendMessageSilently("net.sotimobicontrol.ui.RESTART");
	}
	
	private void resetAgentAndReturnToEnrollmentPage() {
		connectionSettings.clearDeploymentServers();
		// Auto-reconnect is switched off before the disconnect, so the onDisconnected it causes
		// schedules no retry.
		connectionSettings.setDisableAutoReconnect(true);
		killConnectionManually();
		logger.debug("[MobiControlService][resetAgentAndReturnToEnrollmentPage] Sending rollback message..");
		messageBus.sendMessageSilently(net.quaritor.mobicontrol.messagebus.Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"));
		logger.debug("[MobiControlService][resetAgentAndReturnToEnrollmentPage] Resetting the configuration..");
		messageBus.sendMessageSilently("net.quaritor.mobicontrol.agentWipe");
		// The configuration is reset only after the rollback and wipe messages are sent; the app
		// data folder is deleted last.
		agentManager.resetConfiguration();
		deleteAppFolders();
	}
	
	private void deleteAppFolders() {
		fileSystem.deleteFolder(new File(environment.getAppDataFolder()));
		logger.debug("[AgentWipeCommand][execute] app folders deleted");
	}
	
	private void serviceDisconnect() {
		// Reports DISCONNECT with the current server first; killConnection then reports DISCONNECT
		// again with a null server.
		informer.sendConnectionStatusChanged(ConnectionStatus.DISCONNECT, informer.getCurrentServer());
		killConnection();
	}
	
	private void displayWelcomeScreen() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	private void releaseConnectionAndSetWelcomeScreen() {
		// Disconnects and cancels any pending retry before the splash activity is opened.
		killConnectionAndSchedule();
		displayWelcomeScreen();
	}
	
	private void updateConfiguration() {
		try {
			// Does nothing while auto-reconnect is disabled. Outside the schedule, or in manual
			// mode, it posts DISCONNECT on the bus, so both cases together post it twice. Failures
			// are only logged.
			if (!connectionSettings.isAutoReconnectDisabled()) {
				communicationManager.reloadConfiguration();
				if (connectionManager.isScheduleModeEnabled()) {
					connectionManager.reloadSchedule();
					if (!connectionManager.isInsideSchedule()) {
						messageBus.sendMessageSilently(ServiceCommand.DISCONNECT.asMessage());
					}
				}
				if (connectionManager.isInManualMode()) {
					messageBus.sendMessageSilently(ServiceCommand.DISCONNECT.asMessage());
				}
			}
		} catch (final Exception e) {
			logger.error("[MobiControlService][updateConfiguration] Failed", e);
		}
	}
	
	public void killConnectionAndSchedule() {
		killConnection();
		// Removing message 0 cancels a retry that onDisconnected had already scheduled.
		handler.removeMessages(0);
	}
	
	public synchronized void startConnectionSilently() {
		reconnectionScheduled = false;
		checkAndStartConnection();
	}
	
	private synchronized ConnectionProblem checkAndStartConnection() {
		ConnectionProblem problem = ConnectionProblem.OK;
		
		// Without a network it only reports NO_NETWORK and schedules no retry itself.
		if (!defaultNetworkInfo.isNetworkAvailable()) {
			logger.warn("[MobiControlService][checkAndStartConnection] - no network connectivity");
			informer.sendConnectionStatusChanged(ConnectionStatus.NO_NETWORK, null);
			problem = ConnectionProblem.NO_NETWORK;
		} else {
			// Cancels a pending retry so it cannot start a second connection on top of this one.
			handler.removeMessages(0);
			logger.debug("[MobiControlService][checkAndStartConnection] Starting connection");
			startConnection();
		}
		return problem;
	}
	
	private void makeForeground() {
		Notification notification = createServiceNotification();
		startForeground(FOREGROUND_SERVICE_ID, notification);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// notify with the foreground id re-posts the same notification.
		notificationManager.notify(FOREGROUND_SERVICE_ID, notification);
	}
	
	private void makeBackground() {
		stopForeground(true);
	}
	
	private Notification createServiceNotification() {
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.service_foreground)).setContentIntent(createStartIntent()).build();
		// Vibration defaults plus the ongoing and no-clear flags keep the notification from being
		// swiped away.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		return notification;
	}
	
	private PendingIntent createStartIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(this.getPackageName());
		// Opens this package's ACTION_MAIN activity; request code 0 with FLAG_UPDATE_CURRENT
		// reuses and updates one PendingIntent.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Created during construction, so it uses the looper of the thread that creates the service.
	 * Every message, whatever its what value, posts CONNECT on the bus. Message 0 is the only one
	 * that is sent or removed.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(final Message message) {
			messageBus.sendMessageSilently(ServiceCommand.CONNECT.asMessage());
			return true;
		}
	});
	
	private static MobiControlService getSelf() {
		return self;
	}
	
	private static void setSelf(@Nullable final MobiControlService self) {
		net.quaritor.mobicontrol.MobiControlService.self = self;
	}
	
	/**
	 * Class for client binding.
	 */
	public class LocalBinder extends Binder {
	}
}
