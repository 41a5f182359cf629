package net.quaritor.comm.communication.statemachine.state;

import net.quaritor.comm.communication.statemachine.State;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateMachineException;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Base class for connect/disconnect states
 * <p/>
 * There are some rules:
 * <ol>
 * <li>Sometimes you don't have to support some events, default behavior log something on fatal level</li>
 * <li>Support every event with {@link StateMachineException} and logging with fatal level</li>
 * <li>Each subclass should log appropriate message with appropriate level (fatal, error, warning)</li>
 * </ol>
 */
public abstract class BaseConnectionMachineState implements State {
    /**
     * Format arguments: %1$s is the state's simple class name and %2$s is the event label. It is
     * used only by the default handlers below.
     */
    public static final String YOU_ARE_WRONG = "[%1$s] If you see this message, then you trying to perform %2$s when " +
            "state machine is in state where %2$s is not possible. This means YOU ARE DOING SOMETHING WRONG. It is your responsibility to make sure " +
            "that state machine is in proper state to handle %2$s event";

    private final StateMachineInternal stateMachine;
    private final Logger logger;
    /**
     * This is the thread that last entered run(). interruptExecution() clears it.
     */
    private Thread executionThread;

    protected BaseConnectionMachineState(StateMachineInternal stateMachine) {
        this.stateMachine = stateMachine;
        this.logger = stateMachine.getContext().getLogger();
    }

    /**
     * Call {@link #activate()} method.
     * Always try to implement activate method. If state do not have to do any action then leave implementation empty.
     * Implementation of the activate() method should be short in time. if something working long in time, then run new Thread.
     * activate() method != onActivateFinished();
     */
    @Override
    public void run() {
        // Record the running thread before activate() so that interruptExecution() can interrupt a
        // long activation.
        executionThread = Thread.currentThread();
        logger.debug("[BaseConnectionMachineState][activate] state[%s] start", this.getClass().getSimpleName());
        activate();
        logger.debug("[BaseConnectionMachineState][activate] state[%s] onActivateFinished()", this.getClass().getSimpleName());
        // onActivateFinished() runs on the same thread, and only after activate() has returned.
        onActivateFinished();
        logger.debug("[BaseConnectionMachineState][activate] state[%s] end", this.getClass().getSimpleName());
    }

    /**
     * After acitvation you have to finish state. Call onActivateFinished()
     * Do not do things that take longer time to execute here. Start new thread and do it there.
     * Implementation of the onActivateFinished() should be very fast!
     */
    protected abstract void onActivateFinished();

    /**
     * The field is cleared after interrupting, so a second call does nothing until run() sets it
     * again.
     */
    protected void interruptExecution() {
        if (executionThread != null) {
            executionThread.interrupt();
            executionThread = null;
        }
    }

    /**
     * Handle next event\command\trigger which we have to perform right now.
     * Unsupported events end up in the 'default' branch and throw {@link StateMachineException}.
     */
    @Override
    public void handleEvent(StateEvent event) {
        logger.info(String.format("[BaseConnectionMachineState][handleEvent] state[%s] event[%s] start", this.getClass().getSimpleName(), event));
        // The three events below reach handlers whose defaults only log at fatal level. Any other
        // event throws StateMachineException.
        switch (event) {
            case CONNECT:
                handleConnectEvent();
                break;
            case CONNECT_TO_ENROLLMENT:
                handleConnectToEnrollmentEvent();
                break;
            case DISCONNECT:
                handleDisconnectEvent();
                break;
            default:
                throw new StateMachineException(String.format("[BaseConnectionMachineState][handleEvent] " +
                        "Hey don't do this go and support this state across stateMachine!!! Invalid state [%s] StateEvent [%s]", this, event));
        }

        // This end line is logged only when the handler returns normally.
        logger.info(String.format("[BaseConnectionMachineState] handle event state[%s] event[%s] end", this.getClass().getSimpleName(), event));
    }

    protected StateMachineInternal getStateMachine() {
        return stateMachine;
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * By default this logs and returns without throwing. Subclasses override only the events their
     * state supports.
     */
    @SuppressWarnings("UnusedParameters")
    protected void handleConnectEvent() {
        logger.fatal(String.format(YOU_ARE_WRONG, this.getClass().getSimpleName(), "CONNECTING"));
    }

    @SuppressWarnings("UnusedParameters")
    protected void handleConnectToEnrollmentEvent() {
        logger.fatal(String.format(YOU_ARE_WRONG, this.getClass().getSimpleName(), "CONNECTING_TO_ENROLLMENT"));
    }

    @SuppressWarnings("UnusedParameters")
    protected void handleDisconnectEvent() {
        logger.fatal(String.format(YOU_ARE_WRONG, this.getClass().getSimpleName(), "DISCONNECTING"));
    }
}
