/*
 * Receives system device-administrator callbacks and delegates them to AdminContext,
 * DeviceAdminHelper and the notification manager. Password-change callbacks go through a Handler
 * on the injected handler's looper, which delays and merges them before DeviceAdminHelper is told.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Assert;

public class DeviceAdmin extends DeviceAdminReceiver {

    /**
     * Handler message id for password changes; removing messages with this id cancels any
     * notification still waiting.
     */
    private final static int PASSWORD_CHANGE_MSG =1;
    //delay for PASSWORD_CHANGE_MSG
    private final static long PASSWORD_CHANGE_DELAY =1000;

    private final AdminContext adminContext;
    private final DeviceAdminHelper adminHelper;
    private final DeviceAdminNotificationManager notificationManager;
    private final Handler handler;


    @Inject
    public DeviceAdmin(AdminContext adminContext, DeviceAdminHelper adminHelper,
                       DeviceAdminNotificationManager notificationManager, Handler handler) {

        Assert.notNull(adminContext, "adminContext can't be null");
        Assert.notNull(adminHelper, "adminHelper parameter can't be null.");
        Assert.notNull(adminHelper, "adminHelper parameter can't be null.");

        this.adminContext = adminContext;
        this.adminHelper = adminHelper;
        this.notificationManager = notificationManager;
        // Only the looper of the injected handler is used; this new Handler routes every message
        // to AdminPasswordChangeCallback.
        this.handler = new Handler(handler.getLooper(), new AdminPasswordChangeCallback());
        Log.d("soti","Initiating admin");
    }

    /**
     * Runs on the handler's looper once the delay has passed, and returns true to mark the message
     * as handled.
     */
    private final class AdminPasswordChangeCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Log.d("soti", "[DeviceAdmin$AdminPasswordChangeCallback][handleMessage] Notifying about password change");
            adminHelper.handleAdminPasswordChanged();

            return true;
        }

    }

    /**
     * The admin context is activated before the helper sends its onEnabled and user-mode messages.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        adminContext.activateAdmin();

        adminHelper.handleAdminActivation();

        super.onEnabled(context, intent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Returns whatever warning text the base class supplies after the rollback and suspend
        // messages have been sent.
        adminHelper.handleAdminDisableRequested();

        return super.onDisableRequested(context, intent);
    }

    /**
     * When administration is turned off, a pending action asking the user to enable it again is
     * added before the admin context is deactivated and device info is sent.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        notificationManager.addNotification();

        adminContext.deactivateAdmin();

        adminHelper.handleAdminDeactivation();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        Log.d("soti", "[DeviceAdmin][onPasswordChanged] Password changed: " + handler);
        // Cancelling the pending message before posting a new one merges bursts: changes at 0 ms
        // and 600 ms produce a single helper call at 1600 ms.
        handler.removeMessages(PASSWORD_CHANGE_MSG);
        handler.sendEmptyMessageDelayed(PASSWORD_CHANGE_MSG, PASSWORD_CHANGE_DELAY);
    }
}
