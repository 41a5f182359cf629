/*
 * Runs a connection state machine on a single daemon thread. handleEvent and execute only queue
 * work, so events and tasks run one at a time in the order submitted. changeState sets
 * currentState, announces it on the bus, then runs the new state's entry directly on the caller's
 * thread, which for states is the machine thread. currentState is volatile so other threads can
 * poll it.
 */
package net.quaritor.comm.communication.statemachine;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.quaritor.comm.communication.statemachine.state.ConnectedState;
import net.quaritor.comm.communication.statemachine.state.ConnectingState;
import net.quaritor.comm.communication.statemachine.state.DisconnectedState;
import net.quaritor.comm.communication.statemachine.state.DisconnectingState;
import net.quaritor.mobicontrol.messagebus.Message;

/**
 * The connection state machine. Events and state changes run one at a time on the machine's own
 * thread; every change is announced on the bus (CONNECTION_STATE_CHANGED, action = state name)
 * before the new state runs.
 */
@Singleton
public class ConnectionStateMachine implements StateMachineApi, StateMachineInternal {
    public static final String CONNECTION_STATE_CHANGED = "net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED";

    private final StateMachineContext context;
    /**
     * CONNECTED and ENROLLING each get their own ConnectedState; the two ConnectingState objects
     * differ in the state they reach on success.
     */
    private final Map<StateId, State> states = new EnumMap<>(StateId.class);
    /**
     * A single thread orders all events and tasks, so state code never runs concurrently with
     * itself.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "ConnectionStateMachine");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Starts as DISCONNECTED without that state being run.
     */
    private volatile StateId currentState = StateId.DISCONNECTED;

    @Inject
    public ConnectionStateMachine(StateMachineContext context) {
        this.context = context;
        states.put(StateId.DISCONNECTED, new DisconnectedState(this));
        states.put(StateId.CONNECTING, new ConnectingState(this, StateId.CONNECTING, StateId.CONNECTED));
        states.put(StateId.CONNECTING_TO_ENROLLMENT_SERVER,
                new ConnectingState(this, StateId.CONNECTING_TO_ENROLLMENT_SERVER, StateId.ENROLLING));
        states.put(StateId.CONNECTED, new ConnectedState(this));
        states.put(StateId.ENROLLING, new ConnectedState(this));
        states.put(StateId.DISCONNECTING, new DisconnectingState(this));
    }

    @Override
    public StateId getCurrentState() {
        return currentState;
    }

    @Override
    public boolean isDisconnected() {
        return currentState == StateId.DISCONNECTED;
    }

    @Override
    public void handleEvent(final StateEvent event) {
        // Returns at once; the event goes to whichever state is current when it runs, not when it
        // was queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    states.get(currentState).handleEvent(event);
                } catch (RuntimeException e) {
                    context.getLogger().error("[ConnectionStateMachine] event " + event + " failed in " + currentState, e);
                }
            }
        });
    }

    @Override
    public StateMachineContext getContext() {
        return context;
    }

    @Override
    public void changeState(StateId newState) {
        context.getLogger().info("[ConnectionStateMachine] %s -> %s", currentState, newState);
        // Set before the announcement and before run, so a state that changes state again from
        // run() starts from the right current state.
        currentState = newState;
        context.getMessageBus().sendMessageSilently(Message.forDestinationAndAction(CONNECTION_STATE_CHANGED, newState.name()));
        states.get(newState).run();
    }

    @Override
    public void execute(final Runnable task) {
        // Tasks share the event queue, so a task runs after every event queued before it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    context.getLogger().error("[ConnectionStateMachine] task failed in " + currentState, e);
                }
            }
        });
    }
}
