/*
 * Drives the agent's enrollment screen on top of the shared enrollment flow. While the service
 * connects, it shows an indeterminate progress dialog, and a delayed message on closeHandler
 * enforces a timeout scaled to the number of deployment servers. Success dismisses the dialog,
 * queues a Tc pending action and a device-admin pending action where needed, starts Main and
 * finishes the enrollment activity. Failure dismisses the dialog and shows a toast. onCreate must
 * run before any hook, since every hook uses the dialog and handler it builds.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.ArrayList;

import javax.inject.Inject;

import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.mobicontrol.admin.DeviceAdminPendingAction;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.snapshot.Snapshot;
import net.quaritor.mobicontrol.tnc.TcPendingAction;
import net.quaritor.mobicontrol.tnc.TcStorage;
import net.quaritor.mobicontrol.ui.Main;

public class AgentEnrollmentActivityController extends BaseEnrollmentActivityController {

    private final PendingActionManager pendingActionManager;

    private final TcStorage tcStorage;

    private final DeviceAdministrationManager deviceAdministrationManager;

    private ProgressDialog progressDialog;

    /**
     * Carries the timeout as a delayed message with what 0; handleProgress queues it and
     * cancelProgressDialog removes it.
     */
    private Handler closeHandler;

    @Inject
    public AgentEnrollmentActivityController(MessageBus messageBus, Logger logger, Snapshot snapshot,
            ConnectionSettings connectionSettings, SettingsStorage settingsStorage, AgentManager agentManager,
            TcStorage tcStorage, PendingActionManager pendingActionManager,
            DeviceAdministrationManager deviceAdministrationManager) {
        // Passes an empty extra list, so only the base controller's fixed destinations get
        // registered.
        super(messageBus, logger, snapshot, connectionSettings, settingsStorage, agentManager, new ArrayList<String>());
        this.tcStorage = tcStorage;
        this.pendingActionManager = pendingActionManager;
        this.deviceAdministrationManager = deviceAdministrationManager;
    }

    @Override
    public void onCreate(Activity parent) {
        super.onCreate(parent);

        progressDialog = createProgressDialog();

        // The no-argument Handler binds to the looper of the thread calling onCreate, so the
        // timeout message is handled on that thread.
        closeHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                getLogger().debug("[EnrollmentActivity] Connection timeout expired, disconnecting...");
                // cancel, unlike dismiss, fires the dialog's OnCancelListener, so a timeout also
                // sends a silent disconnect; the isShowing check skips the error when the dialog
                // was already closed.
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                    showError(R.string.EnrollmentConnectionTimeout);
                }
            }

        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelProgressDialog();
    }


    @Override
    protected void handleProgress(boolean isResetTimeout) {
        // When false, as after a successful authentication dialog, the timeout set earlier is
        // kept, such as the Active Directory one from handleAuthentication.
        if (isResetTimeout) {
            DeploymentServerList serverList = getConnectionSettings().getDeploymentServers();
            // One is added to the deployment server count; for example, two deployment servers
            // give 3 × 30000 = 90000 ms.
            int serverCount = 1 + serverList.size();

            setConnectionTimeout(serverCount * 30000); // number of servers * 30 s
        }

        progressDialog.show();

        // Each call queues another message; removeMessages(0) in cancelProgressDialog clears every
        // queued one.
        closeHandler.sendEmptyMessageDelayed(0, getConnectionTimeout());
    }

    @Override
    protected void handleSuccess() {
        cancelProgressDialog();
        switchActivity();
    }

    @Override
    protected void handleFailure(String errorMessage) {
        cancelProgressDialog();
        showError(errorMessage);
        // Restores the 30 s default that the base class starts with, dropping any longer timeout
        // from this attempt.
        setConnectionTimeout(30 * 1000);
    }

    @Override
    protected void handleAuthentication(ServerCode code) {
        cancelProgressDialog();
        // The dialog closes while the user authenticates; the longer timeout applies when the auth
        // dialog's success leads to handleProgress(false).
        setConnectionTimeoutForActiveDirectory();
    }

    @Override
    protected void resetConfigurationSettings() {
        super.resetConfigurationSettings();

        // Also empties every pending action, so none queued before this enrollment remain after
        // it.
        pendingActionManager.deleteAll();
    }

    private ProgressDialog createProgressDialog() {
        final ProgressDialog progress = new ProgressDialog(getParent());

        progress.setMessage(getParent().getString(R.string.EnrollmentProgressText));
        // With cancelable off, back does not cancel the dialog by itself; the key listener below
        // handles back by dismissing, which does not fire the OnCancelListener.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(true);

        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                getMessageBus().sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
            }
        });
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // handle the back key pressed as Cancel.
                boolean isHandled = false;

                // Back goes through cancelProgressDialog, which removes the timeout and dismisses;
                // since dismissal skips the OnCancelListener, no disconnect is sent here.
                if (keyCode == KeyEvent.KEYCODE_BACK && progress.isShowing()) {
                    cancelProgressDialog();
                    isHandled = true;
                }
                return isHandled;
            }
        });

        return progress;
    }

    /**
     * Removes queued timeouts at once on the calling thread, while the dismissal is posted to the
     * UI thread, so callers on any thread can use it.
     */
    private synchronized void cancelProgressDialog() {
        closeHandler.removeMessages(0);
        getParent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void switchActivity() {
        if (tcStorage.isTcPending()) {
            pendingActionManager.add(new TcPendingAction(getParent()));
        }

        final Intent main = new Intent(getParent(), Main.class);
        main.putExtra("app_starting", true);
        getParent().startActivity(main);
        // The enrollment activity is finished after Main starts; the device-admin pending action
        // is queued only after that.
        getParent().finish();

        requestDeviceAdmin();
    }

    private void requestDeviceAdmin() {
        // Queued only while device admin is not yet active.
        if (!deviceAdministrationManager.isAdminActive()) {
            getLogger().debug("[%s][requestDeviceAdmin] - Adding DEVICE_ADMIN PendingAction", getClass().getSimpleName());
            pendingActionManager.add(new DeviceAdminPendingAction(getParent()));
        }
    }
}
