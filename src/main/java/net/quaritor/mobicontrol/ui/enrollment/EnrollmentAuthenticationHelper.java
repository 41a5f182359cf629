/*
 * Handles the server's demand for credentials during enrollment. Callers test a ServerCode with
 * isAuthenticationCode and then call showDialogFromActivity. That method inflates the form on the
 * calling thread and builds the dialog on the UI thread. OK leads to onCredentials, which stores
 * the authentication type, the user name (full mode only) and the password. It then posts
 * AUTH_DIALOG_COMPLETION "success" followed by CONNECT_SILENT. Cancel posts AUTH_DIALOG_COMPLETION
 * "cancel" followed by DISCONNECT_SILENT. The code decides whether the dialog runs in
 * password-only or full mode.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;

import net.quaritor.comm.ServerCode;
import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.AuthenticationInfo;

/**
 * Asks the user for the credentials the server demands during enrollment: user name and password,
 * or only a password for simple authentication. The answer is stored for the next device info
 * (AuthenticationInfo), the connection is opened again so the server gets it, and
 * AUTH_DIALOG_COMPLETED tells the enrollment screen (action "success" or "cancel").
 */
public class EnrollmentAuthenticationHelper {

    /**
     * Receivers of the completion message tell the outcome apart by comparing its action with
     * these two strings.
     */
    public static final String ACTION_SUCCESS = "success";
    public static final String ACTION_CANCEL = "cancel";

    private final AgentManager agentManager;
    private final SettingsStorage storage;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public EnrollmentAuthenticationHelper(final AgentManager agentManager, final SettingsStorage storage,
                                          final MessageBus messageBus, final Logger logger) {
        this.agentManager = agentManager;
        this.storage = storage;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    /**
     * True for the server codes the user can answer by typing credentials.
     */
    public static boolean isAuthenticationCode(final ServerCode code) {
        // Exactly five codes qualify: the two simple ones plus three for full authentication. For
        // example, SYNC_RESULT_AUTH_SIMPLE_REQUIRED is true through the first test, and
        // SYNC_RESULT_AUTH_BAD_PASSWORD is true through the second group.
        return isSimpleAuthenticationCode(code)
                || code == ServerCode.SYNC_RESULT_AUTH_FAIL
                || code == ServerCode.SYNC_RESULT_AUTH_BAD_PASSWORD
                || code == ServerCode.SYNC_RESULT_AUTH_REQUIRED;
    }

    /**
     * Only these two codes select password-only mode, both in the dialog layout and in the stored
     * authentication type.
     */
    private static boolean isSimpleAuthenticationCode(final ServerCode code) {
        return code == ServerCode.SYNC_RESULT_AUTH_SIMPLE_FAIL || code == ServerCode.SYNC_RESULT_AUTH_SIMPLE_REQUIRED;
    }

    public void showDialogFromActivity(final Activity parent, final ServerCode code) {
        logger.debug("[EnrollmentAuthenticationHelper][showDialogFromActivity] code=%s", code);
        final boolean simple = isSimpleAuthenticationCode(code);
        // The view is inflated without a parent because the dialog hosts it through setView.
        final View view = parent.getLayoutInflater().inflate(R.layout.enrollment_authentication, null);
        final EditText userName = (EditText) view.findViewById(R.id.auth_user_name);
        final EditText password = (EditText) view.findViewById(R.id.auth_password);
        // GONE removes the user name field from the layout in simple mode. In full mode the field
        // is prefilled with the stored user name, so the user can usually type just the password.
        if (simple) {
            userName.setVisibility(View.GONE);
        } else {
            userName.setText(agentManager.getUserName());
        }

        // Everything before this runs on the caller's thread; the dialog itself is created and
        // shown on the UI thread.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is not cancelable, so Back cannot close it. It closes only through OK
                // or Cancel, and each of those sends a completion message.
                new AlertDialog.Builder(parent)
                        .setTitle(code.getMessage(parent))
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.messagebox_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are read at click time, so the values used are what
                                // the user typed.
                                onCredentials(simple, userName.getText().toString(), password.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
            }
        });
    }

    private void onCredentials(final boolean simple, final String userName, final String password) {
        logger.debug("[EnrollmentAuthenticationHelper] credentials entered, simple=%s", simple);
        // The stored type tells the next device info which kind of credentials follow. For
        // example, a simple code stores AUTHENTICATE_SIMPLE.
        storage.setValue(AuthenticationInfo.FULL_AUTH_TYPE, StorageValue.fromInt(
                simple ? AuthenticationInfo.AUTHENTICATE_SIMPLE : AuthenticationInfo.AUTHENTICATE));
        // In simple mode the hidden field is ignored, and the existing user name stays unchanged.
        if (!simple) {
            agentManager.setUserName(userName);
        }
        agentManager.setUserPassword(password);
        // The enrollment screen is notified before the reconnect command is posted.
        messageBus.sendMessageSilently(Message.forDestinationAndAction(Messages.Destinations.AUTH_DIALOG_COMPLETION, ACTION_SUCCESS));
        // Reconnecting is what carries the new credentials to the server.
        messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());
    }

    private void onCancel() {
        logger.debug("[EnrollmentAuthenticationHelper] authentication cancelled");
        messageBus.sendMessageSilently(Message.forDestinationAndAction(Messages.Destinations.AUTH_DIALOG_COMPLETION, ACTION_CANCEL));
        // Cancelling drops the connection instead of retrying with the old credentials.
        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
    }
}
