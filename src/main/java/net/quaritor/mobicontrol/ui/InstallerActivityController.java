/*
 * Drives the installer's enrollment screen by handling the message-bus destinations in
 * DESTINATIONS together with the base controller's failure, authentication, progress and success
 * hooks. Download progress advances only while device admin is active; otherwise the controller
 * disconnects and prompts for admin, and a later admin-enabled message sends CONNECT to start
 * again. When an agent upgrade succeeds, it disables admin and, after a ten-second timer, launches
 * the matching agent package with stored connection settings, resets the agent configuration and
 * finishes the parent activity. UI work is posted through the parent activity's runOnUiThread.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.mobicontrol.UpdateProgressBarManager;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.agent.ConnectionInformationStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.snapshot.Snapshot;
import net.quaritor.mobicontrol.ui.enrollment.BaseEnrollmentActivityController;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentAuthenticationHelper;

public class InstallerActivityController extends BaseEnrollmentActivityController
{

	/**
	 * Package-name prefixes used by startNewAgent to recognise an installed agent.
	 */
	private static final String MOBICONTROL_PACKAGE_NAME = "net.quaritor.mobicontrol";
	private static final String HONEYWELL_PACKAGE_NAME = "com.honeywellaidc.remotemastermind";
	/**
	 * Delay in milliseconds between disabling admin and launching the new agent.
	 */
	private static final int START_MOBICONTROL_DELAY = 10000; // 10 sec.

	/**
	 * The destinations handled by receive, passed to the base constructor as a list; a destination
	 * added here needs a matching branch in receive to get more than the base handling.
	 */
	private static final String[] DESTINATIONS = new String[] {
			"net.quaritor.mobicontrol.block_transfered",
			"net.quaritor.mobicontrol.installer.progress_bar_start",
			"net.quaritor.mobicontrol.admin.onEnabled",
			"net.quaritor.mobicontrol.DISABLE_ADMIN",
			"net.quaritor.mobicontrol.ENABLE_ADMIN",
			"net.quaritor.mobicontrol.AGENT_UPGRADE",
			"net.quaritor.mobicontrol.admin.onEnableCanceled"
	};

	private final UpdateProgressBarManager						updateProgressBarManager;
	private final DeviceAdministrationManager					administrationManager;
	private final EnrollmentAuthenticationHelper				authenticationHelper;
	private final ConnectionInformationStorage					connectionInformationStorage;

	@Inject
	public InstallerActivityController(final Logger logger,
									   final MessageBus bus,
									   final DeviceAdministrationManager admin,
									   final UpdateProgressBarManager progress,
									   final AgentManager manager,
									   final SettingsStorage settings,
									   final ConnectionSettings connection,
									   final Snapshot snapshot,
									   final EnrollmentAuthenticationHelper authHelper,
									   final ConnectionInformationStorage connectionInformationStorage)
	{
		// The base constructor takes these dependencies in a different order from this
		// constructor's parameters.
		super(bus, logger, snapshot, connection, settings, manager, Arrays.asList(DESTINATIONS));
		this.updateProgressBarManager = progress;
		this.administrationManager = admin;
		this.authenticationHelper = authHelper;
		this.connectionInformationStorage = connectionInformationStorage;
	}

	@Override
	public void onCreate(final Activity parent)
	{
		super.onCreate(parent);
		// With auto-reconnect off, reconnection after disconnectSilent happens only through
		// connect(), which is sent when admin becomes enabled.
		getConnectionSettings().setDisableAutoReconnect(true);
		updateProgressBarManager.onCreate(parent);
	}

	@Override
	public void onDestroy()
	{
		getLogger().debug("[InstallerActivityController][onDestroy] - begin");
		super.onDestroy();
		getLogger().debug("[InstallerActivityController][onDestroy] - closing dialogs");
		updateProgressBarManager.closeDownloadProgressDialog();
		getLogger().debug("[InstallerActivityController][onDestroy] - end");
	}

	private void connect() {
		getLogger().debug("[InstallerActivityController][connect] - begin");
		getMessageBus().sendMessageSilently(ServiceCommand.CONNECT.asMessage());
		getLogger().debug("[InstallerActivityController][connect] - end");
	}

	private void activateDeviceAdmin() {
		if (!administrationManager.isAdminActive()) {
			// The runnable calls requestAdmin, which checks admin state again on the UI thread
			// before starting the admin activity.
			getParent().runOnUiThread(showDeviceAdminDialog());
		}
	}

	private void handleCancellation() {
		updateProgressBarManager.closeDownloadProgressDialog();
		disconnectSilent();
		// Timeout in milliseconds applied after the user cancels admin activation.
		setConnectionTimeout(30000);
	}

	@Override
	public void receive(final Message message) throws MessageListenerException {
		// The base class handles every message before the destination branches below run.
		super.receive(message);
		if (message.isSameDestination("net.quaritor.mobicontrol.admin.onEnableCanceled")) {
			getLogger().debug("[InstallerActivityController][receive] DEVICE_ADMINISTRATOR_ON_ENABLE_CANCELED, cancelling..");
			handleCancellation();
		} else if (message.isSameDestination("net.quaritor.mobicontrol.block_transfered")) {
			// Each transferred block updates the progress bar with the "blocknumber" extra only
			// while admin is active; otherwise the download is dropped and admin is requested.
			if (administrationManager.isAdminActive()) {
				int blockNumber = message.getExtraData().getInt("blocknumber");
				getParent().runOnUiThread(setProgressBlock(blockNumber));
			} else {
				disconnectSilent();
				activateDeviceAdmin();
			}
		} else if (message.isSameDestination("net.quaritor.mobicontrol.installer.progress_bar_start")) {
			getLogger().debug("[InstallerActivityController][receive] INTENT_INSTALLER_PROGRESS_BAR_START - activating device admin..");
			if (!administrationManager.isAdminActive()) {
				getLogger().debug("[InstallerActivityController][receive] disconnecting and activating the device admin..");
				disconnectSilent();
				activateDeviceAdmin();
			} else {
				// Total block count from the start message, used to size the progress bar.
				final int totalBlocks = message.getExtraData().getInt("totalBlocks");
				getLogger().debug("[InstallerActivityController][receive] starting the download, totalBlocks=%s", totalBlocks);
				getParent().runOnUiThread(resumeProgress(totalBlocks));
			}
		} else if (message.isSameDestination("net.quaritor.mobicontrol.admin.onEnabled")) {
			getLogger().debug("[InstallerActivityController][receive] DEVICE_ADMINISTRATOR_ON_ENABLED starting download..");
			// Enabling admin triggers a fresh CONNECT, which lets the download that stopped for
			// missing admin run again.
			connect();
		} else if (message.isSameDestination("net.quaritor.mobicontrol.DISABLE_ADMIN")) {
			getLogger().debug("[InstallerActivityController][receive] DISABLE_DEVICE_ADMIN - disabling device admin");
			administrationManager.disableAdmin();
		} else if (message.isSameDestination("net.quaritor.mobicontrol.ENABLE_ADMIN")) {
			getLogger().debug("[InstallerActivityController][receive] ENABLE_DEVICE_ADMIN - calling requestAdmin");
			requestAdmin();
		} else if (message.isSameDestination("net.quaritor.mobicontrol.AGENT_UPGRADE")) {
			getLogger().debug("[InstallerActivityController][receive] AGENT_UPGRADE");
			handleAgentUpgradeMessage(message);
		}
	}

	/* (non-Javadoc)
	 * @see net.quaritor.mobicontrol.ui.enrollment.BaseEnrollmentActivityController#handleFailure(java.lang.String)
	 */
	@Override
	protected void handleFailure(final String message)
	{
		getLogger().debug("[InstallerActivityController][handleFailure] started, message=%s", message);
		displayWarningMessageBox(message);
		updateProgressBarManager.closeDownloadProgressDialog();
		// Same 30000 ms timeout as after cancellation.
		setConnectionTimeout(30000);
		getLogger().debug("[InstallerActivityController][handleFailure] finished, message=%s", message);
	}

	@Override
	protected void handleAuthentication(final ServerCode code)
	{
		getLogger().debug("[InstallerActivityController][handleAuthentication] code=%s", code);
		// Authentication gets the Active Directory timeout before the credential dialog is shown.
		setConnectionTimeoutForActiveDirectory();
		authenticationHelper.showDialogFromActivity(getParent(), code);
	}

	/* (non-Javadoc)
	 * @see net.quaritor.mobicontrol.ui.enrollment.BaseEnrollmentActivityController#handleProgress(boolean)
	 */
	@Override
	protected void handleProgress(boolean isTimeoutReset)
	{
		if (isTimeoutReset) {
			final DeploymentServerList serverList = getConnectionSettings().getDeploymentServers();
			// The timeout scales with the number of deployment servers, with an empty list counted
			// as one: three servers give 90000 ms, none gives 30000 ms.
			setConnectionTimeout(30000 * (serverList.size() == 0 ? 1 : serverList.size()));
		}
		getParent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgressBarManager.startEnrollingSpinner();
			}
		});
	}

	/* (non-Javadoc)
	 * @see net.quaritor.mobicontrol.ui.enrollment.BaseEnrollmentActivityController#handleSuccess()
	 */
	@Override
	protected void handleSuccess()
	{
		updateProgressBarManager.closeDownloadProgressDialog();
	}

	private void requestAdmin()
	{
		if (!this.administrationManager.isAdminActive())
		{
			// The action is the parent's package name followed by ".DEVICE_ADMIN".
			Intent i = new Intent(getParent().getPackageName() + ".DEVICE_ADMIN");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			getParent().startActivity(i);
		}
	}

	private void displayWarningMessageBox(final String message)
	{
		getParent().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The toast uses the application context rather than the activity.
				Toast.makeText(getParent().getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void handleAgentUpgradeMessage(final Message message)
	{
		// "wait_for_admin" is only logged; "success" finalizes the install, and "failed" closes
		// the progress dialog and disconnects.
		if (message.isSameAction("wait_for_admin"))
		{
			getLogger().debug("[InstallerActivityController][handleAgentUpgradeMessage] WAIT_FOR_ADMIN..");
		}
		else if (message.isSameAction("success"))
		{
			getLogger().debug("[InstallerActivityController][handleAgentUpgradeMessage] SUCCESS..");
			disconnectSilent();
			finalizeInstallationProcess();
		}
		else if (message.isSameAction("failed"))
		{
			getLogger().debug("[InstallerActivityController][handleAgentUpgradeMessage] FAILED..");
			updateProgressBarManager.closeDownloadProgressDialog();
			disconnectSilent();
		}
	}

	private void startNewAgent()
	{
		final PackageManager packageManager = getParent().getPackageManager();
		final List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
		getLogger().debug("[InstallerActivityController][startNewAgent] lookup for agent");
		for (final ApplicationInfo packageInfo : packages)
		{
			// A package counts as the agent if it starts with either prefix and its name does not
			// contain "installer", which excludes the installer itself. The loop does not break,
			// so every matching package with a launch intent is started.
			final boolean isAgent = packageInfo.packageName.startsWith(MOBICONTROL_PACKAGE_NAME)
					|| packageInfo.packageName.startsWith(HONEYWELL_PACKAGE_NAME);
			final boolean isNotInstaller = !packageInfo.packageName.contains("installer");
			if (isAgent && isNotInstaller) {
				getLogger().debug("[InstallerActivityController][startNewAgent] found the agent [%s]", packageInfo.packageName);
				final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);

				getLogger().info("[InstallerActivityController][startNewAgent] found installed mobicontrol: " + launchIntent);
				getLogger().warn(packageInfo.packageName + '\n');

				if (launchIntent != null) {
					try {
						// The launch intent carries the stored connection settings as extras.
						launchIntent.putExtras(this.connectionInformationStorage.getConnectionSettings());

						launchIntent.putExtra("startedFrom", 1);

						getParent().startActivity(launchIntent);
					} catch (final ActivityNotFoundException e) {
						getLogger().error("[InstallerActivityController][startNewAgent] unable to launch mobicontrol");
					}
				}
			}
		}
	}

	private void finalizeInstallationProcess()
	{
		getLogger().debug("[InstallerActivityController][finalizeInstallationProcess] disabling the Device Admin ..");
		// Admin is disabled right away; the launch and cleanup wait for the timer.
		this.administrationManager.disableAdmin();

		final Timer timer = new Timer();
		final TimerTask newTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// Cancelling inside the task ends the Timer thread after this single run. The task
				// runs on that Timer thread, not the UI thread.
				timer.cancel();
				startNewAgent();
				getAgentManager().resetConfiguration();
				updateProgressBarManager.closeDownloadProgressDialog();
				getParent().finish();
			}
		};
		timer.schedule(newTimerTask, START_MOBICONTROL_DELAY);
	}

	/**
	 * Each factory captures its argument in a Runnable so the call can be posted through
	 * runOnUiThread.
	 */
	private Runnable setProgressBlock(final int blocks) {
		return new Runnable() {
			@Override
			public void run() {
				updateProgressBarManager.updateProgress(blocks);
			}
		};
	}

	private Runnable resumeProgress(final int totalBlocks) {
		return new Runnable() {
			@Override
			public void run() {
				updateProgressBarManager.resumeProgress(totalBlocks);
			}
		};
	}

	private Runnable showDeviceAdminDialog() {
		return new Runnable() {
			@Override
			public void run() {
				requestAdmin();
			}
		};
	}
}
