/*
 * A FIFO shared as a singleton: the reader threads put frames, the processor takes them, and a new
 * link clears what is left.
 */
package net.quaritor.comm.communication.processing;

import com.google.inject.Singleton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Raw messages received from the server, waiting for the {@link IncomingMessageProcessor}.
 */
@Singleton
public class MCIncomingMessageQueue {
    /**
     * Unbounded, so put does not wait for the processor and take blocks until a frame arrives.
     */
    private final BlockingQueue<SotiDataBuffer> queue = new LinkedBlockingQueue<>();

    public void put(SotiDataBuffer buffer) throws InterruptedException {
        queue.put(buffer);
    }

    public SotiDataBuffer take() throws InterruptedException {
        return queue.take();
    }

    public void clear() {
        queue.clear();
    }
}
