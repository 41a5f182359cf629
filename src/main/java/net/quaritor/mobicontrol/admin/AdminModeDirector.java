/*
 * Keeps a stored admin-mode flag and switches the device's feature policies between user mode and
 * admin mode over the message bus. attemptAdminMode shows a password dialog. A password whose
 * SHA-1 matches the stored hash starts BackgroundPolicyRollback, which sends activate, rollback
 * and suspend to the feature destination off the main thread. enterUserMode sends activate and
 * apply instead. Within this class the flag changes only through setAdminMode, which receive calls
 * for bus messages and a shutdown receiver calls to reset the flag to false.
 */
package net.quaritor.mobicontrol.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.Senders;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

@SubscribeTo(destinations = { "net.quaritor.mobicontrol.feature", "net.quaritor.mobicontrol.service.startup" ,"net.quaritor.mobicontrol.agentWipe"})
public class AdminModeDirector implements MessageListener {
    // Settings key for the stored SHA-1 hash of the admin password, which isCorrectAdminPassword
    // compares case-insensitively against the hash of the typed password.
    public final static String AUTH_ADMIN_PASSWORD = "Auth.adminpassword";
    // Settings key for the boolean admin-mode flag; isAdminMode reads it with a default of false.
    public final static String AUTH_ADMIN_MODE_FLAG = "Admin.adminMode";

    private final MessageBus messageBus;
    private final SettingsStorage settingsStorage;
    private final Logger logger;
    private final Context context;

    // Quick-boot power-off broadcast, handled alongside ACTION_SHUTDOWN but registered only on HTC
    // devices.
    private static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";


    // Default returned when no password hash is stored; isAdminModeConfigured treats a value equal
    // to this as not configured.
    private static final String NO_ADMIN_PASSWORD_SET = "";

    // Registering the shutdown receiver is part of construction, so the injected context must
    // accept receiver registration when the object is built.
    @Inject
    public AdminModeDirector(SettingsStorage settingsStorage, MessageBus messageBus, Logger logger, Context context) {
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        Assert.notNull(messageBus, "messageBus parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.settingsStorage = settingsStorage;
        this.messageBus = messageBus;
        this.logger = logger;
        this.context = context;

        // One receiver object serves both registrations, so onReceive checks the action itself;
        // clearing the flag at power-off makes the device start the next boot outside admin mode.
        BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, a device left in admin mode that receives ACTION_SHUTDOWN stores
                // false here, and isAdminMode then returns false until something sets it again.
                if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) || intent.getAction().equals(ACTION_QUICKBOOT_POWEROFF)) {
                    logger.warn("**** Restoring admin mode to default at shutdown {intent=%s} ****", intent);
                    setAdminMode(false);
                }
            }
        };

        context.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        // on HTC devices also listen for the quick boot power-off broadcast
        if ("htc".equals(Build.MANUFACTURER.toLowerCase())) {
            context.registerReceiver(shutdownReceiver, new IntentFilter(ACTION_QUICKBOOT_POWEROFF));
        }

    }

    // Must run on the UI thread with a live activity. On OK the typed password is checked, a
    // mismatch shows a toast, and the dialog is dismissed in either case. The rollback task starts
    // only for a match. A hashing failure in checkAdminPassword surfaces as an
    // IllegalStateException inside this click handler.
    public void attemptAdminMode(final Activity parent) {
        LayoutInflater factory = LayoutInflater.from(parent);
        final View textEntryView = factory.inflate(R.layout.kiosk_administrator_password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(R.string.lockdown_password_dlg_title);
        builder.setView(textEntryView);

        builder.setPositiveButton(R.string.messagebox_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        EditText passwordField = (EditText) textEntryView.findViewById(R.id.password);
                        String password = passwordField.getText().toString();
                        boolean isPasswordValid;
                        if (checkAdminPassword(password)) {
                            isPasswordValid = true;
                        } else {
                            isPasswordValid = false;
                            Toast.makeText(parent, R.string.lockdown_invalid_password, Toast.LENGTH_SHORT).show();
                        }

                        // dismiss the dialog
                        dialog.dismiss();

                        if (isPasswordValid) {
                            // A new task is created for each successful entry, because an
                            // AsyncTask instance can be executed only once.
                            AdminModeDirector.BackgroundPolicyRollback policyRollback = new AdminModeDirector.BackgroundPolicyRollback(parent);
                            policyRollback.execute();
                        }
                    }
                }
        );

        builder.setNegativeButton(parent.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    // onPreExecute shows the parent's managed dialog with id 1 on the UI thread. doInBackground
    // sends the rollback messages on a worker thread, and onPostExecute removes the dialog. The
    // parent activity is expected to build the dialog for that id in its onCreateDialog.
    private class BackgroundPolicyRollback extends AsyncTask<Void, Void, Void> {
        private static final int SPIN_DIALOG = 1;
        private final Activity parentActivity;

        BackgroundPolicyRollback(final Activity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        protected Void doInBackground(Void... activities) {
            rollBackPolicies(parentActivity);
            return null;
        }

        @Override
        protected void onPreExecute() {
            parentActivity.showDialog(SPIN_DIALOG);
        }

        @Override
        protected void onPostExecute(Void result) {
            parentActivity.removeDialog(SPIN_DIALOG);
        }
    }

    // Synchronized together with rollBackPolicies, so their message sequences never interleave on
    // one instance. If the bus delivers the apply message to this listener's feature subscription,
    // receive clears the flag.
    public synchronized void enterUserMode() {
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "activate"), Senders.continueOnFailure());
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"), Senders.continueOnFailure());
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(context.getString(R.string.msg_device_in_user_mode), McEvent.CUSTOM_MESSAGE));
    }


    // Runs on the AsyncTask worker thread. The order is activate, rollback, suspend, then an INFO
    // event-log entry. If the rollback message comes back through this class's feature
    // subscription, receive sets the flag to true.
    private synchronized void rollBackPolicies(final Activity context) {

        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "activate"), Senders.continueOnFailure());
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"), Senders.continueOnFailure());
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "suspend"), Senders.continueOnFailure());
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(context.getString(R.string.msg_device_in_admin_mode), McEvent.CUSTOM_MESSAGE,
                LogLevel.INFO));
    }

    // Returns false only on a hash mismatch. Missing SHA-1 support or an encoding failure is
    // logged and rethrown as IllegalStateException, so callers never see the checked exceptions.
    protected boolean checkAdminPassword(String adminPassword) {
        try {
            if (isCorrectAdminPassword(adminPassword)) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            logger.error("SHA1 not supported on this device");
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            logger.error("SHA1 not supported due to Encoding Error.");
            throw new IllegalStateException(e);
        }
        return false;
    }

    // Hashes the input with StringUtils.getSha1 and compares it to the stored value ignoring case,
    // so upper- and lower-case hex forms of the same hash both match. When no hash is stored, the
    // comparison is made against the no-password default.
    private boolean isCorrectAdminPassword(String adminPassword)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String isNymi = getAdminPasswordFromDb();
        String pswdTest = StringUtils.getSha1(adminPassword);
        return isNymi.equalsIgnoreCase(pswdTest);
    }


    //get the admin password from settings storage, or default if no setting
    private String getAdminPasswordFromDb() {
        return settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_PASSWORD)).getString(NO_ADMIN_PASSWORD_SET);
    }

    // The branch order matters: a rollback action sets the flag even on the agentWipe destination,
    // and any apply action or any agentWipe message clears it. A startup message that matched
    // neither earlier branch calls enterUserMode without changing the flag here.
    @Override
    public void receive(Message msg) {
        if ("rollback".equals(msg.getAction())) {
            setAdminMode(true);
        } else if ("apply".equals(msg.getAction()) ||
                "net.quaritor.mobicontrol.agentWipe".equals(msg.getDestination())) {
            setAdminMode(false);
        } else if ("net.quaritor.mobicontrol.service.startup".equals(msg.getDestination())) {
            enterUserMode();
        }
    }

    public void setAdminMode(boolean boolValue) {
        settingsStorage.setValue(StorageKey.fromString(AUTH_ADMIN_MODE_FLAG), StorageValue.fromBoolean(boolValue));
        // Logs the value read back through isAdminMode rather than the argument, so the log line
        // shows what storage actually holds after the write.
        logger.warn("[%s][setAdminMode] Admin mode flag = %s", getClass().getSimpleName(), isAdminMode());
    }

    public boolean isAdminMode() {
        return settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_MODE_FLAG)).getBoolean(false);
    }

    // True only when the stored password value differs from the no-password default; isAdminMode
    // is not consulted.
    public boolean isAdminModeConfigured() {
        String value = settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_PASSWORD)).getString(NO_ADMIN_PASSWORD_SET);
        return !NO_ADMIN_PASSWORD_SET.equals(value);
    }
}
