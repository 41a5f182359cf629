/*
 * Reacts to connectivity broadcasts by telling the service to connect or disconnect, then
 * publishes the current roaming state on the message bus. Its fields are injected from the
 * application injector on every onReceive. A connect command is sent only when a network is
 * connected, the device is enrolled, and either persistent mode is on or schedule mode is on while
 * isInsideSchedule reports true. Losing the network always sends a disconnect.
 */
package net.quaritor.mobicontrol.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.connectionschedule.ConnectionScheduleManager;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.service.ServiceCommand;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @Inject
    private MessageBus messageBus;
    @Inject
    private Logger logger;
    @Inject
    private TelephonyInfo telephonyInfo;

    @Inject
    private ConnectionSettings connectionSettings;
    @Inject
    private ConnectionScheduleManager connectionScheduleManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection has to come before both steps below, because they use the injected fields.
        BaseApplication.getInjector().injectMembers(this);
        try {
            onReceiveInternal(context);
            // The roaming check runs only if the connect or disconnect step threw no
            // MessageBusException. It sends with sendMessageSilently and declares no checked
            // exception, so it cannot raise that exception itself.
            onCheckRoaming();
        } catch (MessageBusException e) {
            logger.error("[NetworkStateChangeReceiver][onReceive] - failed to broadcast connection status", e);
        }
    }

    private void onCheckRoaming() {
        final Message message = Message.forDestinationAndAction("net.quaritor.mobicontrol.in.roaming", telephonyInfo.isInRoaming() ? "on" : "off");
        messageBus.sendMessageSilently(message);
    }

    private void onReceiveInternal(Context context) throws MessageBusException {
        if (isConnected(context)) {
            // connect
            if (isReadyToConnectDs()) {
                messageBus.sendMessage(ServiceCommand.CONNECT_SILENT.asMessage());
            }
        } else {
            //disconnect
            messageBus.sendMessage(ServiceCommand.DISCONNECT.asMessage());
        }
    }

    private boolean isConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, meaning no network at all, counts as disconnected.
        boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        logger.debug("[NetworkStateChangeReceiver][isConnected] connected=%s", connected);
        return connected;
    }

    public boolean isReadyToConnectDs() {
        // && binds tighter than ||, so this reads: enrolled AND (persistent OR (schedule mode AND
        // inside schedule)).
        return connectionSettings.isEnrolled() &&
                (connectionScheduleManager.isPersistentModeEnabled() ||
                connectionScheduleManager.isScheduleModeEnabled() && connectionScheduleManager.isInsideSchedule());
    }
}
