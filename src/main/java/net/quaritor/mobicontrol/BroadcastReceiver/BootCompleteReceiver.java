/*
 * Starts the agent's main service once after the device boots. On BOOT_COMPLETED it marks boot as
 * done, sends a reboot-done message on the bus and schedules the service start ten seconds later
 * on a timer thread. A media-mounted broadcast that arrives after boot, while the service is not
 * yet started, cancels that timer and starts the service at once. Each broadcast is handled on its
 * own background thread, so the flags and the timer are touched from several threads.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.CUiBroadcastReceiver;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.encryption.EncryptionPolicyNotificationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.Assert;

/** Broadcast receiver to listen for BOOT_COMPLETE event. */
public class BootCompleteReceiver extends CUiBroadcastReceiver {
    /**
     * Timer.schedule takes milliseconds, so 10000 gives a ten second wait after BOOT_COMPLETED.
     */
    public static final int START_SERVICE_DELAY_ON_BOOT_UP = 10000;

    /**
     * A cancelled java.util.Timer rejects new tasks, so this timer can run at most one delayed
     * start.
     */
    private final Timer serviceDelayTimer = new Timer();
    /**
     * Set only inside the synchronized start method, so a second start call does nothing.
     */
    private boolean isStartedService;
    /**
     * The media-mounted branch acts only when this is true, so a mount before BOOT_COMPLETED is
     * ignored.
     */
    private boolean isBootUpCompleted;

    @Inject
    private AdminModeDirector adminModeDirector;
    @Inject
    private EncryptionPolicyNotificationManager encryptionPolicyNotificationManager;
    @Inject
    private Logger logger;
    @Inject
    private MessageBus messageBus;
    @Inject
    private DeviceAdministrationManager deviceAdministrationManager;

    @Override
    protected boolean attachToApplication() {
        return true;
    }

    @Override
    public void onProcess(final Context context, final Intent intent) {
        // A new single-thread executor runs the work off the broadcast thread; shutdown below lets
        // the queued task finish and then ends the thread.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.w("soti", String.format("[%s] | on receive [%s] ", Thread.currentThread().getName(), intent));
                processInternal(context, intent);
            }
        });
        executorService.shutdown();
    }

    private void processInternal(Context context, Intent intent) {
        // Fields are injected here on the worker thread, so they stay null until this line runs.
        BaseApplication.getInjector().injectMembers(this);

        Assert.notNull(deviceAdministrationManager, "deviceAdministrationManager parameter can't be null.");
        Assert.notNull(messageBus, "messageBus parameter can't be null.");

        logger.info("[BootCompleteReceiver] %s", intent);
        if (intent.getAction()
                .equals(Intent.ACTION_BOOT_COMPLETED)) {
            isBootUpCompleted = true;
            logger.debug("[BootCompleteReceiver][onProcess] Device booted");

            messageBus.sendMessageSilently("net.quaritor.mobicontrol.service.reboot_done");
            // After the delay the task runs on the timer's own thread and cancels the timer so
            // that thread ends.
            serviceDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startMobiControlService(context);
                    serviceDelayTimer.cancel();
                }
            }, START_SERVICE_DELAY_ON_BOOT_UP);
        } else if (isBootUpCompleted && !isStartedService && intent.getAction()
                .equals(Intent.ACTION_MEDIA_MOUNTED)) {
            logger.debug("[BootCompleteReceiver][onProcess] HEY, WE'RE STARTING!!!");

            // Cancelling first stops the pending delayed start; if it already fired, the started
            // flag still blocks a second launch.
            serviceDelayTimer.cancel();
            startMobiControlService(context);
        }
    }

    /**
     * Synchronized so the timer thread and an executor thread cannot both pass the flag check and
     * start the service twice.
     */
    private synchronized void startMobiControlService(Context context) {
        if (!isStartedService) {
            isStartedService = true;
            Intent serviceLauncher = new Intent(context, MobiControlService.class);
            context.startService(serviceLauncher);

            logger.info("[BootCompleteReceiver] ****** Service loaded at startup *********");
            messageBus.sendMessageSilently("net.quaritor.mobicontrol.service.reboot_mode_started");
        }
    }

}
