/*
 * A dead-link watchdog. Each resetTimer cancels the pending task and schedules a new one for the
 * configured pulse timeout. If no reset comes in time, the task sends DISCONNECT unless the
 * machine is already disconnected. With a timeout of 60000, the drop happens 60 s after the last
 * reset.
 */
package net.quaritor.comm.communication.processing;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Timer;
import java.util.TimerTask;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Watches the link: when nothing arrives from the server within the pulse timeout, the link is
 * taken as dead and the connection is dropped.
 */
@Singleton
public class PulseMessageTimer {
    private final ConnectionSettings settings;
    private final Provider<StateMachineApi> stateMachine;
    private final Logger logger;
    /**
     * One daemon timer thread runs all the tasks and does not keep the JVM alive.
     */
    private final Timer timer = new Timer("PulseMessageTimer", true);
    /**
     * At most one pending task, guarded by this object's monitor.
     */
    private TimerTask task;

    @Inject
    public PulseMessageTimer(ConnectionSettings settings, Provider<StateMachineApi> stateMachine, Logger logger) {
        this.settings = settings;
        this.stateMachine = stateMachine;
        this.logger = logger;
    }

    /**
     * Starts the timeout again from now.
     */
    public synchronized void resetTimer() {
        // Cancelling first means only the latest reset counts.
        cancel();
        // Read on each reset, so a changed setting applies from the next reset on.
        final int timeout = settings.getPulseTimeout();
        task = new TimerTask() {
            @Override
            public void run() {
                logger.warn("[PulseMessageTimer] nothing received for %d ms, dropping the connection", timeout);
                if (!stateMachine.get().isDisconnected()) {
                    stateMachine.get().handleEvent(StateEvent.DISCONNECT);
                }
            }
        };
        timer.schedule(task, timeout);
    }

    public synchronized void cancel() {
        if (task != null) {
            // A task already running still finishes; a pending one never runs.
            task.cancel();
            task = null;
        }
    }
}
