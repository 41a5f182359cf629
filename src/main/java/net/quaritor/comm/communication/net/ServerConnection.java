/*
 * Keeps one server link at a time and tells the live link from older ones by a link id that grows
 * on each open. connect tries each server in turn. For each try, open closes the previous link,
 * waits for its processor thread, and builds a plain or TLS socket. It then swaps in the socket
 * and its buffered output under this object's monitor, clears the shared queue, and starts a new
 * processor thread and a daemon Reader bound to that socket and id. The Reader feeds frames to the
 * queue and, when its link ends while still current, sends DISCONNECT to the state machine.
 */
package net.quaritor.comm.communication.net;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.communication.processing.IncomingMessageProcessor;
import net.quaritor.comm.communication.processing.MCIncomingMessageQueue;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.processing.PulseMessageTimer;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.comm.util.DeploymentServer;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.ssl.LocalKeyStore;
import net.quaritor.ssl.SslContextFactory;

/**
 * The link to the server: a TCP socket, wrapped in TLS when Comm.TLS says so. A reader thread
 * puts every received frame into the {@link MCIncomingMessageQueue}, where the
 * {@link IncomingMessageProcessor}, started with the link, takes them. When the link breaks the
 * state machine is told to disconnect.
 */
@Singleton
public class ServerConnection implements OutgoingConnection {
    /**
     * Bounds only the TCP connect, in milliseconds; the TLS handshake that follows is not covered
     * by it.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    /**
     * Longest wait in ms for the previous processor thread to end; after that open goes on
     * regardless.
     */
    private static final long PROCESSOR_END_WAIT = 5 * 1000;

    private final ConnectionSettings settings;
    private final MCIncomingMessageQueue queue;
    private final PulseMessageTimer pulseMessageTimer;
    private final Provider<IncomingMessageProcessor> processor;
    private final Provider<StateMachineApi> stateMachine;
    private final LocalKeyStore localKeyStore;
    private final SslContextFactory sslContextFactory;
    private final Logger logger;

    /**
     * Kept apart from this object's monitor: sendMessage writes outside it, so a slow write never
     * blocks close or isCurrent.
     */
    private final Object writeLock = new Object();
    /**
     * socket and out are guarded by this object's monitor and are null while there is no link.
     */
    private Socket socket;
    private OutputStream out;
    /**
     * Starts at 0 and is pre-incremented on each open, so the first link is 1, the second 2, and
     * so on.
     */
    private long linkId;
    /**
     * Written only by open; close and waitForProcessorEnd read it without the monitor.
     */
    private Thread processorThread;

    @Inject
    public ServerConnection(ConnectionSettings settings, MCIncomingMessageQueue queue, PulseMessageTimer pulseMessageTimer,
                            Provider<IncomingMessageProcessor> processor, Provider<StateMachineApi> stateMachine,
                            LocalKeyStore localKeyStore, SslContextFactory sslContextFactory, Logger logger) {
        this.settings = settings;
        this.queue = queue;
        this.pulseMessageTimer = pulseMessageTimer;
        this.processor = processor;
        this.stateMachine = stateMachine;
        this.localKeyStore = localKeyStore;
        this.sslContextFactory = sslContextFactory;
        this.logger = logger;
    }

    /**
     * Opens the link to the first of the servers that answers.
     *
     * @return the id of the opened link
     */
    public long connect(DeploymentServerList servers) throws IOException {
        // Thrown only for an empty list; otherwise the last server's failure replaces it, so with
        // three failing servers the third one's exception reaches the caller.
        IOException failure = new IOException("No server to connect to");
        for (DeploymentServer server : servers) {
            // Checked before each server, so an interrupted caller stops after the current try
            // instead of working through the rest of the list.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Connecting interrupted");
            }
            try {
                return open(server);
            } catch (IOException e) {
                logger.warn("[ServerConnection] cannot connect to %s: %s", server, e);
                failure = e;
            }
        }
        throw failure;
    }

    private long open(DeploymentServer server) throws IOException {
        // Closing first stops the old processor; the wait then lets it end before the queue is
        // cleared and a new processor starts on it.
        close();
        waitForProcessorEnd();
        logger.info("[ServerConnection] connecting to %s, TLS=%s", server, settings.isTls());
        final Socket newSocket = createSocket(server);
        final long newLinkId;
        // Socket, stream and id change together so isCurrent and close(long) never see a new
        // socket with an old id.
        synchronized (this) {
            socket = newSocket;
            out = new BufferedOutputStream(newSocket.getOutputStream());
            newLinkId = ++linkId;
        }
        // Drops frames still waiting from the previous link.
        queue.clear();
        pulseMessageTimer.resetTimer();
        // A new processor thread per link, because close interrupts and stops the previous one.
        processorThread = new Thread(processor.get(), "IncomingMessageProcessor");
        processorThread.start();
        final Thread reader = new Thread(new Reader(newSocket, newLinkId), "ServerConnection reader");
        // Daemon, so a reader blocked on a silent server does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return newLinkId;
    }

    private Socket createSocket(DeploymentServer server) throws IOException {
        // Created unconnected so connect can take the timeout.
        final Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(server.getHost(), server.getPort()), CONNECT_TIMEOUT);
            if (!settings.isTls()) {
                return plain;
            }
            // Layered over the already connected socket; autoClose true makes closing the TLS
            // socket close the plain one too.
            final SSLSocket tls = (SSLSocket) createSslContext(server.getHost()).getSocketFactory()
                    .createSocket(plain, server.getHost(), server.getPort(), true);
            // Handshaking here makes TLS failures surface in this try, so the catch closes the
            // socket and connect moves to the next server.
            tls.startHandshake();
            return tls;
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    /**
     * With the server's root certificate in the key store the server must prove itself with it.
     * Without it, the certificate the server shows is taken for this link only and the root
     * certificate is marked as required: the device asks the server for it once connected.
     */
    private SSLContext createSslContext(String host) throws IOException {
        // Security failures become IOException so connect counts them as one more unreachable
        // server.
        try {
            if (localKeyStore.hasRootCA()) {
                return sslContextFactory.getContext(host, false);
            }
            localKeyStore.setRootRequired(true);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new FirstUseTrustManager()}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void waitForProcessorEnd() throws InterruptedIOException {
        final Thread previous = processorThread;
        // Skipped when called from the processor thread itself, which would otherwise sit the
        // whole wait joining itself.
        if (previous != null && previous != Thread.currentThread()) {
            try {
                previous.join(PROCESSOR_END_WAIT);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning it into an IOException that connect
                // passes on at once.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while the previous link ends");
            }
        }
    }

    /**
     * Closes the current link and ends its receive loop.
     */
    public void close() {
        final Socket toClose;
        // The fields are cleared under the monitor but the socket is closed outside it. The
        // Reader's blocked read then fails, isCurrent is already false, and that Reader neither
        // logs an error nor sends DISCONNECT.
        synchronized (this) {
            toClose = socket;
            socket = null;
            out = null;
        }
        if (toClose != null) {
            logger.info("[ServerConnection] closing link");
            closeQuietly(toClose);
        }
        final Thread processing = processorThread;
        if (processing != null) {
            // messages of a closed link are not handled, also when a handler swallows the interrupt
            processor.get().setRunning(false);
            // Interrupting wakes the processor if it is blocked waiting on the queue.
            processing.interrupt();
        }
    }

    /**
     * Closes the link only if it is still the given one.
     */
    public void close(long link) {
        synchronized (this) {
            // A stale id or an already closed link leaves the current link untouched.
            if (link != linkId || socket == null) {
                return;
            }
        }
        close();
    }

    /**
     * Lets a Reader learn whether the link it serves is still the live one.
     */
    private synchronized boolean isCurrent(long link) {
        return socket != null && link == linkId;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    @Override
    public boolean sendMessage(CommMsgBase message) throws IOException {
        // Serialized before the link is looked at, so a message that fails to write never touches
        // the stream.
        final SotiDataBuffer body = new SotiDataBuffer();
        message.write(body);
        final OutputStream stream;
        synchronized (this) {
            stream = out;
        }
        // Null when nothing was ever opened or after close; the caller gets false instead of an
        // exception.
        if (stream == null) {
            logger.warn("[ServerConnection] not connected, %s not sent", message);
            return false;
        }
        // One frame at a time, so header and body bytes from different threads never interleave; a
        // close during the write makes it throw IOException to the caller.
        synchronized (writeLock) {
            WireFormat.writeFrame(stream, body);
        }
        logger.debug("[ServerConnection] sent %s", message);
        return true;
    }

    @Override
    public boolean sendNotify(CommMsgBase message) throws IOException {
        // The flag is set on the caller's message object, so it stays marked after this call.
        message.setNotify();
        return sendMessage(message);
    }

    /**
     * One per link, holding its own socket and id so it can tell later whether it still serves the
     * live link.
     */
    private class Reader implements Runnable {
        private final Socket readSocket;
        private final long link;

        Reader(Socket readSocket, long link) {
            this.readSocket = readSocket;
            this.link = link;
        }

        @Override
        public void run() {
            try {
                final InputStream in = readSocket.getInputStream();
                SotiDataBuffer frame;
                // null means the server ended the stream cleanly between frames; an end inside a
                // frame throws instead.
                while ((frame = WireFormat.readFrame(in)) != null) {
                    queue.put(frame);
                }
                logger.info("[ServerConnection] server closed the link");
            } catch (IOException e) {
                // A failing read on a link already closed or replaced is expected and not logged
                // as an error.
                if (isCurrent(link)) {
                    logger.error("[ServerConnection] link broken", e);
                }
            } catch (InterruptedException e) {
                logger.debug("[ServerConnection] reader interrupted");
            }
            // Only the reader of the live link reports its end, and not while the machine is
            // already disconnected.
            if (isCurrent(link) && !stateMachine.get().isDisconnected()) {
                stateMachine.get().handleEvent(StateEvent.DISCONNECT);
            }
        }
    }

    /**
     * Accepts the certificate chain the server shows; used only while the device has no root
     * certificate of its server yet.
     */
    private static class FirstUseTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
