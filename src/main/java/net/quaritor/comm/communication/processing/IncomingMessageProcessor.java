package net.quaritor.comm.communication.processing;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.MessageHandlers;
import net.quaritor.comm.communication.net.WireMessageDecoder;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.handlers.RemoteControlHandler;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.location.MessageHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.remotecontrol.PocketCommMsg;

/**
 * Incoming message processor. Taking incoming network messages
 * from the incoming queue , decoding them and calling
 * the appropriate handlers.
 */
@Singleton
public class IncomingMessageProcessor implements Runnable {
    /**
     * This flag is volatile and is also accessed under the instance lock. Clearing it from another
     * thread ends the loop only after the blocking take returns. Interrupting the thread ends it
     * right away.
     */
    private volatile boolean running;
    private final Map<Integer, MessageHandler> messageHandlers;
    private final MCIncomingMessageQueue incomingMessageQueue;
    private final StateMachineApi stateMachine;
    private final Logger logger;
    private final WireMessageDecoder decoder;
    private PulseMessageTimer pulseMessageTimer;

    /**
     * Constructs a new instance with given arguments.
     * @param messageHandlers       message handlers
     * @param incomingMessageQueue  incoming message queue
     * @param stateMachine          state machine
     * @param logger                logger
     * @param decoder               wire message decoder
     * @param pulseMessageTimer     pulse timer
     */
    @Inject
    public IncomingMessageProcessor(
            @MessageHandlers Map<Integer, MessageHandler> messageHandlers,
            MCIncomingMessageQueue incomingMessageQueue,
            StateMachineApi stateMachine,
            Logger logger,
            WireMessageDecoder decoder, PulseMessageTimer pulseMessageTimer) {
        this.messageHandlers = messageHandlers;
        this.incomingMessageQueue = incomingMessageQueue;
        this.stateMachine = stateMachine;
        this.logger = logger;
        this.decoder = decoder;
        this.pulseMessageTimer = pulseMessageTimer;
    }

    /**
     * Implementing a runtime which keeps on waiting on messages
     * coming on the incoming queue, decoding then , passing it to the
     * messages specific handler.
     */
    @Override
    public void run() {
        // However the loop ends, the finally block cancels the pulse timer and calls onDisconnect
        // on every handler, once per run.
        try {
            setRunning(true);
            while (isRunning()) {
                try {
                    SotiDataBuffer buffer = incomingMessageQueue.take();
                    // Every received buffer resets the pulse timer before it is decoded, so
                    // remote-control buffers also count as traffic.
                    pulseMessageTimer.resetTimer();
                    // A buffer with a positive PocketComm size skips the decoder and goes straight
                    // to the handler registered under type 100.
                    if (checkIfPocketCommMsg(buffer)) {
                        handlerRcFlow(buffer);
                        continue;
                    }
                    CommMsgBase message = decoder.process(buffer);
                    MessageHandler handler = messageHandlers.get(message.getType());
                    // onConnect is called before every handled message, not only the first one.
                    handler.onConnect();
                    handler.handle(message);
                } catch (InterruptedException e) {
                    logger.debug("[IncomingMessageProcessor][run] Interrupted");
                    setRunning(false);
                } catch (IOException ex) {
                    logger.error("[IncomingMessageProcessor][run] Message processing failed", ex);
                    setRunning(false);
                    if (!stateMachine.isDisconnected()) {
                        stateMachine.handleEvent(StateEvent.DISCONNECT);
                    }
                } catch (CommException ex) {
                    logger.error("[IncomingMessageProcessor][run] Message processing failed", ex);
                    setRunning(false);
                    if (!stateMachine.isDisconnected()) {
                        stateMachine.handleEvent(StateEvent.DISCONNECT);
                    }
                }

            }
        } catch (Exception ee) {
            // Any other exception also ends the loop, but no DISCONNECT event is sent to the state
            // machine.
            logger.error("[IncomingMessageProcessor][run] FIX ME AS ASAP. It should never happen again!\nUnknown Exception while processing Message Queue", ee);
            setRunning(false);
        } finally {
            pulseMessageTimer.cancel();
            sendOnDisconnectToHandlers();
        }
    }

    /**
     * Is running.
     * @return is running or not
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Turn on or off running a thread.
     * @param flag the flag to turn on or off
     */
    public synchronized void setRunning(boolean flag) {
        running = flag;
    }

    /**
     * Notifies all message handlers about the disconnect.
     */
    private void sendOnDisconnectToHandlers() {
        logger.debug("[IncomingMessageProcessor][sendOnDisconnectToHandlers]");
        // Every registered handler is notified, including handlers that never received a message.
        for (MessageHandler handler : messageHandlers.values()) {
            logger.debug("[IncomingMessageProcessor][executing] handler[%s] execute", handler.getClass().getSimpleName());
            handler.onDisconnect();
        }
        logger.debug("[IncomingMessageProcessor][sendOnDisconnectToHandlers]end");
    }

    /**
     * Handling network RC flow.
     * @param buffer incoming data buffer
     *
     * @throws java.io.IOException when something went wrong during using network communication
     */
    private void handlerRcFlow(SotiDataBuffer buffer) throws IOException {
        // Remote control messages are registered under type 100
        RemoteControlHandler rcHandler = (RemoteControlHandler) messageHandlers.get(100);
        rcHandler.processRemoteControlMsg(buffer);
    }

    /**
     * Checking if a buffer holds a PocketComm message.
     * @param buffer the message buffer
     * @return     true if it is a PocketComm message.
     */
    private boolean checkIfPocketCommMsg(SotiDataBuffer buffer) {
        return PocketCommMsg.getMsgSize(buffer.getArray(), 0, buffer.getLength()) > 0;
    }

}
