/*
 * Shows the system screen for activating this app's device administrator component with an
 * explanation text. On a positive result it clears the pending action asking for administration.
 * In every case it logs the outcome and then finishes, so the activity exists only for that one
 * request.
 */
package net.quaritor.mobicontrol.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;

public class DeviceAdminPolicyActivity extends Activity {

    @Inject
    @Admin
    private ComponentName deviceAdmin;

    @Inject
    private Logger logger;

    @Inject
    private DeviceAdminNotificationManager notificationManager;

    private final static int DEVICE_ADMIN_ACTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system creates this activity, so the injected fields are filled here, before the
        // intent that needs deviceAdmin is built.
        BaseApplication.getInjector().injectMembers(this);

        Intent activateIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        activateIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        activateIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));

        startActivityForResult(activateIntent, DEVICE_ADMIN_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DEVICE_ADMIN_ACTION:
                // Only RESULT_OK removes the pending action. A cancel leaves it in place and is
                // logged with the returned intent's details when there is one.
                if (resultCode == RESULT_OK) {
                    notificationManager.removeNotification();

                    logger.info("DeviceAdmin: User enabled DeviceAdmin");
                } else if (data != null) {
                    logger.info("DeviceAdmin: User disabled DeviceAdmin: %s %s       %s", data.getAction(), data.getCategories(), resultCode);
                } else {
                    logger.info("DeviceAdmin: User disabled DeviceAdmin %s", resultCode);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, including ones the switch does not match, so the activity
        // always closes after a result.
        finish();
    }
}
