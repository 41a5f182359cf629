/*
 * Asks the user to enable the app as a device administrator. On creation and on each new intent,
 * the intent action must equal the application package name plus ".DEVICE_ADMIN", and admin must
 * be inactive. Then the system add-device-admin screen opens for the injected admin component with
 * request code 1. The result handler logs the outcome and sends an enable-canceled bus message for
 * any result but RESULT_OK. It finishes the activity either way; other request codes go to the
 * superclass. Fields are injected manually in onCreate rather than by a constructor.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

public class ActivateAdminActivity extends Activity {
    /**
     * The request code used by startDeviceAdminIntent and matched in onActivityResult.
     */
    public static final int DEVICE_ADMIN_ACTION = 1;

    /**
     * These fields stay null until injectMembers runs in onCreate, so no method may use them
     * before that.
     */
    @Inject
    @Admin
    private ComponentName deviceAdmin;

    @Inject
    private DeviceAdministrationManager deviceAdministrationManager;

    @Inject
    private Logger logger;

    @Inject
    private MessageBus messageBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the logger call below, which would otherwise dereference a null field.
        BaseApplication.getInjector().injectMembers(this);

        logger.debug("[ActivateAdminActivity][onCreate] calling applyAdmin");
        applyAdmin(getIntent().getAction());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        logger.debug("[ActivateAdminActivity][onNewIntent] - begin");
        // onNewIntent does not replace getIntent, so the new action is taken from the parameter
        // rather than from getIntent.
        super.onNewIntent(intent);
        String action = intent.getAction();
        logger.debug("[ActivateAdminActivity][onNewIntent] - action: %s", action);
        applyAdmin(action);
        logger.debug("[ActivateAdminActivity][onNewIntent] - end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DEVICE_ADMIN_ACTION) {
            // Any other result code, not only RESULT_CANCELED, is treated as a rejection.
            if (resultCode == Activity.RESULT_OK) {
                logger.info("[ActivateAdminActivity][onActivityResult] User enabled DeviceAdmin");
            } else { // RESULT_CANCELED (0) -> (back or home)
                logger.info("[ActivateAdminActivity][onActivityResult] User rejected DeviceAdmin");
                messageBus.sendMessageSilently("net.quaritor.mobicontrol.admin.onEnableCanceled");
                // The system may return no Intent when the user backs out, so data is checked
                // before its action and categories are logged.
                if (data != null) {
                    logger.info("[ActivateAdminActivity][onActivityResult] User disabled DeviceAdmin: %s %s %s", data.getAction(), data.getCategories(), resultCode);
                } else {
                    logger.info("[ActivateAdminActivity][onActivityResult] User disabled DeviceAdmin %s", resultCode);
                }
            }
            // The activity closes after the system screen returns, whether admin was granted or
            // not.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void applyAdmin(String action) {
        logger.debug("[ActivateAdminActivity][applyAdmin] - started - action: %s", action);
        // For a package named p, only the action "p.DEVICE_ADMIN" starts the request. A null
        // action or an already active admin does nothing, and the activity stays open.
        if (action != null && action.equals(getApplicationContext().getPackageName() + ".DEVICE_ADMIN")
                && !deviceAdministrationManager.isAdminActive()) {
            startDeviceAdminIntent();
        }
    }

    private void startDeviceAdminIntent() {
        Intent devAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        // EXTRA_DEVICE_ADMIN names the admin receiver component to activate, and
        // EXTRA_ADD_EXPLANATION is the text the system screen shows the user.
        devAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        devAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.device_admin_description));
        // The user's choice comes back to onActivityResult under DEVICE_ADMIN_ACTION.
        startActivityForResult(devAdminIntent, DEVICE_ADMIN_ACTION);
    }
}
