/*
 * Waits for the root certificate after a connection comes up. Each connection state message
 * cancels any pending wait. A CONNECTED message, while LocalKeyStore still needs the root CA,
 * starts a timer. After 15 seconds the timer asks the connection manager to send device info if
 * the certificate is still missing.
 */
package net.quaritor.ssl;

import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

@SubscribeTo(destinations = "net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED")
public class RootCertArriveListener implements MessageListener {

    /**
     * Delay in milliseconds: 15 * 1000 = 15000.
     */
    private static final long FIFTEEN_SECOND = 15 * 1000;

    private Timer timer;
    private TimerTask timerTask;

    private final MessageBus messageBus;
    private final LocalKeyStore localKeyStore;

    @Inject
    public RootCertArriveListener(final MessageBus messageBus, final LocalKeyStore localKeyStore) {
        this.messageBus = messageBus;
        this.localKeyStore = localKeyStore;
    }

    @Override
    public void receive(Message msg) throws MessageListenerException {
        // Cancelling first keeps at most one wait pending, even across repeated CONNECTED
        // messages.
        cancelTimer();
        if (StateId.CONNECTED.name().equals(msg.getAction()) && localKeyStore.isRootRequired()) {
            // if the root certificate is still missing after FIFTEEN_SECOND, request sending device info
            timer = new Timer("cert_wait");
            timerTask = createTimerTask();
            timer.schedule(timerTask, FIFTEEN_SECOND);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (needToSendSnapshot()) {
                    messageBus.sendMessageSilently(Message.forDestinationAndAction(
                            "net.quaritor.mobicontrol.CONNECTION_MANAGER",
                            "send_device_info"));
                }
            }
        };
    }

    /**
     * cancelTimer sets timer to null, so a task that fires after a later state change sends
     * nothing.
     */
    private boolean needToSendSnapshot() {
        return localKeyStore.isRootRequired() && timer != null;
    }


}
