// Stand-in for the deployment server and the enrollment server (servers that command the devices):
// a small loopback server speaking the agent's link framing with the agent's own message classes.
// It keeps the state it is given (enrollment ids, configuration, scripts and files to send) and
// records what the device sends; it has no logic of the real servers beyond that.
package net.quaritor.stub.server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import net.quaritor.comm.CommBinaryDataMsg;
import net.quaritor.comm.CommBinaryDataSubType;
import net.quaritor.comm.CommContentSyncMsg;
import net.quaritor.comm.CommDeltaPackageListMsg;
import net.quaritor.comm.CommDeviceConfigMsg;
import net.quaritor.comm.CommDeviceInfoMsg;
import net.quaritor.comm.CommErrorMsg;
import net.quaritor.comm.CommEventLogMsg;
import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.CommInstallStatusMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.CommPulseMsg;
import net.quaritor.comm.CommScriptMsg;
import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.net.WireFormat;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.KeyValueString;

public class DeploymentServerStub {
    public static final int BLOCK_SIZE = CommFileBlockMsg.BLOCK_SIZE;
    private static final int FILE_BLOCK_TYPE = 25;
    private static final int LAST_BLOCK = CommFileBlockMsg.SYNC_RESULT_STATUS_FILEBLOCK_LAST;
    private static final long DEFAULT_PULSE_INTERVAL = 30 * 1000;
    private static final String ENROLLMENT_SNAPSHOT_SECTION = "Info";

    private final Logger logger;
    private final Set<String> enrollmentIds = new CopyOnWriteArraySet<>();
    private final Map<String, String> configuration = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final LinkedBlockingQueue<KeyValueString> deviceInfos = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<KeyValueString> installStatuses = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<CommEventLogMsg> eventLog = new LinkedBlockingQueue<>();
    private final List<KeyValueString> allDeviceInfos = Collections.synchronizedList(new ArrayList<KeyValueString>());
    private final List<Integer> receivedTypes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<String> receivedScripts = Collections.synchronizedList(new ArrayList<String>());
    private final List<SotiDataBuffer> pending = Collections.synchronizedList(new ArrayList<SotiDataBuffer>());
    private final List<SotiDataBuffer> unconfirmed = new CopyOnWriteArrayList<>();
    private final List<Integer> statsItemIds = Collections.synchronizedList(new ArrayList<Integer>());
    private final LinkedBlockingQueue<List<Integer>> statsAnswers = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<byte[]> uploads = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> contentBlockSizes = new LinkedBlockingQueue<>();
    private ServerSocket serverSocket;
    private SSLContext sslContext;
    private byte[] rootCertificate;
    private long pulseInterval = DEFAULT_PULSE_INTERVAL;
    private volatile Session session;
    private volatile int acceptedDevices;
    private volatile int fileBlockAcks;

    public DeploymentServerStub(Logger logger) {
        this.logger = logger;
    }

    /**
     * Serves TLS with the given context; the root certificate (DER) is what the device gets when
     * it asks for the server's root certificate. Call before start.
     */
    public void setTls(SSLContext sslContext, byte[] rootCertificate) {
        this.sslContext = sslContext;
        this.rootCertificate = rootCertificate.clone();
    }

    public void setPulseInterval(long pulseIntervalMs) {
        this.pulseInterval = pulseIntervalMs;
    }

    /**
     * Listens on the loopback address; port 0 picks a free port.
     */
    public void start(int port) throws IOException {
        serverSocket = sslContext == null
                ? new ServerSocket()
                : sslContext.getServerSocketFactory().createServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "DeploymentServerStub");
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("[DeploymentServerStub] listening on %s", getAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * "host:port" as the device settings take it.
     */
    public String getAddress() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        final Session current = session;
        if (current != null) {
            current.close();
        }
    }

    public void addEnrollmentId(String enrollmentId) {
        enrollmentIds.add(enrollmentId);
    }

    /**
     * A setting of the device configuration this server sends ("Section.Key" names a device
     * setting; DeploySvr1 etc. the deployment servers). When no deployment server is set, the
     * configuration names this server.
     */
    public void setConfiguration(String key, String value) {
        configuration.put(key, value);
    }

    public void queueScript(String script) throws IOException {
        queue(new CommScriptMsg(logger, script));
    }

    /**
     * Sends the file in blocks of {@link #BLOCK_SIZE}, the last one marked as last.
     */
    public void queueFile(String fileName, byte[] content) throws IOException {
        queueFile(fileName, content, 0);
    }

    /**
     * Sends the file in blocks carrying the given flags (CommFileBlockMsg.SYNC_FLAGS_*).
     */
    public void queueFile(String fileName, byte[] content, int flags) throws IOException {
        final int blocks = blockCount(content);
        for (int i = 0; i < blocks; i++) {
            final SotiDataBuffer frame = fileBlockFrame((flags << 16) | (i == blocks - 1 ? LAST_BLOCK : 0));
            frame.writeString(fileName);
            frame.writeInt(i);
            frame.writeBuffer(blockData(content, i));
            queue(frame);
        }
    }

    /**
     * Asks the device to upload the file (command 202).
     */
    public void queueUploadRequest(String fileName) throws IOException {
        final SotiDataBuffer frame = fileBlockFrame(CommFileBlockMsg.SYNC_RESULT_STATUS_UPLOAD);
        frame.writeString(fileName);
        frame.writeInt(0);
        frame.writeBuffer(new SotiDataBuffer());
        queue(frame);
    }

    /**
     * Starts (status 1) or ends (status 2) a content library sync.
     */
    public void queueContentSync(int status, int fileCount, long totalSize) throws IOException {
        queue(new CommContentSyncMsg(logger, status, fileCount, totalSize));
    }

    /**
     * Sends a content library file version in content blocks of {@link #BLOCK_SIZE}.
     */
    public void queueContentFile(int fileId, int fileVersion, byte[] content) throws IOException {
        final int blocks = blockCount(content);
        for (int i = 0; i < blocks; i++) {
            final SotiDataBuffer frame = fileBlockFrame((CommFileBlockMsg.SYNC_FLAGS_CONTENT << 16) | (i == blocks - 1 ? LAST_BLOCK : 0));
            frame.writeInt(i);
            frame.writeBuffer(blockData(content, i));
            frame.writeInt(fileId);
            frame.writeInt(fileVersion);
            frame.writeInt(blocks);
            queue(frame);
        }
    }

    private static int blockCount(byte[] content) {
        return Math.max(1, (content.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
    }

    private static SotiDataBuffer blockData(byte[] content, int block) {
        final int from = block * BLOCK_SIZE;
        final SotiDataBuffer data = new SotiDataBuffer();
        data.write(content, from, Math.min(BLOCK_SIZE, content.length - from));
        return data;
    }

    /**
     * A file-block request frame up to its status word (flags in the high half, command in the low).
     */
    private static SotiDataBuffer fileBlockFrame(int status) {
        final SotiDataBuffer frame = new SotiDataBuffer();
        frame.writeInt(FILE_BLOCK_TYPE);
        frame.writeInt(CommMsgBase.FLAG_REQUEST);
        frame.writeInt(status);
        return frame;
    }

    /**
     * Announces changed packages: one key/value string per package (Pck1, Pck2 ... by position,
     * Cmd, PkgId, Time, UseUTC).
     */
    public void queuePackageList(KeyValueString... packages) throws IOException {
        final SotiDataBuffer masterList = new SotiDataBuffer();
        masterList.writeString("");
        for (KeyValueString pkg : packages) {
            masterList.writeString(pkg.serialize());
        }
        queue(new CommDeltaPackageListMsg(logger, packages.length, masterList));
    }

    /**
     * Sends a result code to the connected device (or the next one).
     */
    public void queueError(int code) throws IOException {
        queue(new CommErrorMsg(logger, code));
    }

    /**
     * Asks the device for the data it collected (subtype BT_DEVICE_STATS or TEM_DEVICE_STATS).
     */
    public void queueStatsRequest(int subType) throws IOException {
        queue(new CommBinaryDataMsg(logger, subType));
    }

    private void queue(CommMsgBase message) throws IOException {
        final SotiDataBuffer frame = new SotiDataBuffer();
        message.write(frame);
        queue(frame);
    }

    private void queue(SotiDataBuffer frame) {
        pending.add(frame);
        final Session current = session;
        if (current != null && current.ready) {
            current.flushPending();
        }
    }

    /**
     * Waits for the next device info; null when none came in time.
     */
    public KeyValueString awaitDeviceInfo(long timeoutMs) throws InterruptedException {
        return deviceInfos.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for the next package reported in an install-status message (keys Name, PkgId, Status,
     * Cmd); null when none came in time.
     */
    public KeyValueString awaitInstallStatus(long timeoutMs) throws InterruptedException {
        return installStatuses.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for the next entry the device sent for its event log; null when none came in time.
     */
    public CommEventLogMsg awaitEventLogEntry(long timeoutMs) throws InterruptedException {
        return eventLog.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for the device to answer a stats request; the ids of the items whose stats came
     * before the answer, null when no answer came in time.
     */
    public List<Integer> awaitStats(long timeoutMs) throws InterruptedException {
        return statsAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for the next file the device uploaded (its blocks up to the last one); null when none
     * came in time.
     */
    public byte[] awaitUpload(long timeoutMs) throws InterruptedException {
        return uploads.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for the block size the device answered a content sync with; null when none came in time.
     */
    public Integer awaitContentBlockSize(long timeoutMs) throws InterruptedException {
        return contentBlockSizes.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public List<KeyValueString> getDeviceInfos() {
        return new ArrayList<>(allDeviceInfos);
    }

    public List<Integer> getReceivedTypes() {
        return new ArrayList<>(receivedTypes);
    }

    public List<String> getReceivedScripts() {
        return new ArrayList<>(receivedScripts);
    }

    public int getAcceptedDevices() {
        return acceptedDevices;
    }

    public int getFileBlockAcks() {
        return fileBlockAcks;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                acceptedDevices++;
                final Session newSession = new Session(socket);
                final Session old = session;
                session = newSession;
                if (old != null) {
                    old.close();
                }
                final Thread thread = new Thread(newSession, "DeploymentServerStub session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.error("[DeploymentServerStub] accept failed", e);
                }
            }
        }
    }

    private KeyValueString buildConfiguration() {
        final KeyValueString config = new KeyValueString();
        synchronized (configuration) {
            if (!configuration.containsKey("DeploySvr1")) {
                config.addString("DeploySvr1", getAddress());
            }
            for (Map.Entry<String, String> entry : configuration.entrySet()) {
                config.addString(entry.getKey(), entry.getValue());
            }
        }
        return config;
    }

    private class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private volatile boolean ready;
        private final java.util.Timer pulse = new java.util.Timer("DeploymentServerStub pulse", true);

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            pulse.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    try {
                        send(new CommPulseMsg(logger));
                    } catch (IOException e) {
                        cancel();
                    }
                }
            }, pulseInterval, pulseInterval);
            try {
                final InputStream in = socket.getInputStream();
                SotiDataBuffer frame;
                while ((frame = WireFormat.readFrame(in)) != null) {
                    receive(frame);
                }
            } catch (IOException e) {
                logger.debug("[DeploymentServerStub] session ended: %s", e);
            } finally {
                close();
            }
        }

        private void receive(SotiDataBuffer frame) throws IOException {
            final int type = frame.readInt();
            receivedTypes.add(type);
            if (type == CommDeviceInfoMsg.MESSAGE_TYPE) {
                final CommDeviceInfoMsg info = new CommDeviceInfoMsg(logger);
                info.read(frame);
                onDeviceInfo(info.getSnapshot());
            } else if (type == CommBinaryDataMsg.MESSAGE_TYPE) {
                final CommBinaryDataMsg request = new CommBinaryDataMsg(logger);
                request.read(frame);
                if (request.getSubType() == CommBinaryDataSubType.BT_ROOT_CERT.getId() && rootCertificate != null) {
                    final CommBinaryDataMsg answer = new CommBinaryDataMsg(logger, CommBinaryDataSubType.BT_ROOT_CERT.getId());
                    answer.getBinary().write(rootCertificate, 0, rootCertificate.length);
                    answer.setResponse();
                    send(answer);
                } else if (request.getSubType() == CommBinaryDataSubType.BT_DEVICE_STATS.getId()
                        || request.getSubType() == CommBinaryDataSubType.TEM_DEVICE_STATS.getId()) {
                    onStats(request);
                }
            } else if (type == CommScriptMsg.MESSAGE_TYPE) {
                final CommScriptMsg script = new CommScriptMsg(logger);
                script.read(frame);
                receivedScripts.add(script.getScript());
            } else if (type == CommEventLogMsg.MESSAGE_TYPE) {
                final CommEventLogMsg entry = new CommEventLogMsg(logger);
                entry.read(frame);
                eventLog.add(entry);
            } else if (type == FILE_BLOCK_TYPE) {
                final int flags = frame.readInt();
                final int command = frame.readInt() & CommFileBlockMsg.HEXADECIMAL_FFFF;
                frame.readString();
                frame.readInt();
                final SotiDataBuffer data = frame.readBuffer();
                if (data.getLength() > 0 || command == LAST_BLOCK) {
                    // a block of a file the device uploads
                    upload.write(data.getRawData(), 0, data.getLength());
                    if (command == LAST_BLOCK) {
                        uploads.add(upload.toByteArray());
                        upload.reset();
                    }
                } else if ((flags & CommMsgBase.FLAG_RESPONSE) != 0) {
                    fileBlockAcks++;
                }
            } else if (type == CommContentSyncMsg.MESSAGE_TYPE) {
                final CommContentSyncMsg sync = new CommContentSyncMsg(logger);
                sync.read(frame);
                contentBlockSizes.add(sync.getBlockSize());
            } else if (type == CommDeviceConfigMsg.MESSAGE_TYPE) {
                unconfirmed.clear();
            } else if (type == CommInstallStatusMsg.MESSAGE_TYPE) {
                frame.readInt();
                frame.readString();
                final int count = frame.readInt();
                for (int i = 0; i < count; i++) {
                    final KeyValueString status = new KeyValueString();
                    status.addString("Name", frame.readString());
                    status.addString("PkgId", frame.readString());
                    status.addInt("Status", frame.readInt());
                    status.addString("Cmd", frame.readString());
                    installStatuses.add(status);
                }
            }
        }

        private void onStats(CommBinaryDataMsg stats) throws IOException {
            if (stats.isResponse()) {
                synchronized (statsItemIds) {
                    statsAnswers.add(new ArrayList<>(statsItemIds));
                    statsItemIds.clear();
                }
                return;
            }
            // time stamp and payload size, then the item id
            final SotiDataBuffer binary = stats.getBinary();
            binary.readLong();
            binary.readInt();
            statsItemIds.add(binary.readInt());
        }

        private void onDeviceInfo(SotiDataBuffer snapshot) throws IOException {
            snapshot.setPosition(0);
            snapshot.readInt();
            snapshot.readInt();
            final KeyValueString items = new KeyValueString();
            items.deserialize(snapshot.readString());
            allDeviceInfos.add(items);
            deviceInfos.add(items);
            final String enrollmentId = getEnrollmentId(items);
            if (enrollmentId != null) {
                if (enrollmentIds.contains(enrollmentId)) {
                    send(new CommDeviceConfigMsg(logger, buildConfiguration()));
                    send(new CommErrorMsg(logger, 401));
                } else {
                    send(new CommErrorMsg(logger, 400));
                }
                return;
            }
            if (!ready) {
                // what was queued for the device (e.g. an agent upgrade) goes before its configuration,
                // and again on each connection until the device confirms that configuration
                synchronized (pending) {
                    unconfirmed.addAll(pending);
                    pending.clear();
                }
                for (SotiDataBuffer frame : unconfirmed) {
                    sendFrame(frame);
                }
                send(new CommDeviceConfigMsg(logger, buildConfiguration()));
                ready = true;
            }
            flushPending();
        }

        private String getEnrollmentId(KeyValueString items) {
            final String info = items.getString(ENROLLMENT_SNAPSHOT_SECTION);
            if (info == null) {
                return null;
            }
            // The Info item is a piped key/value string: Key=Value|Key=Value
            final String wanted = Constants.FULL_ENROLMENT_ID.getKey() + "=";
            for (String part : info.split("\\|")) {
                if (part.startsWith(wanted)) {
                    return part.substring(wanted.length());
                }
            }
            return null;
        }

        private void flushPending() {
            final List<SotiDataBuffer> frames;
            synchronized (pending) {
                frames = new ArrayList<>(pending);
                pending.clear();
            }
            try {
                for (SotiDataBuffer frame : frames) {
                    sendFrame(frame);
                }
            } catch (IOException e) {
                logger.error("[DeploymentServerStub] sending failed", e);
            }
        }

        private void send(CommMsgBase message) throws IOException {
            final SotiDataBuffer frame = new SotiDataBuffer();
            message.write(frame);
            sendFrame(frame);
        }

        private void sendFrame(SotiDataBuffer frame) throws IOException {
            synchronized (out) {
                WireFormat.writeFrame(out, frame);
            }
        }

        void close() {
            pulse.cancel();
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }
    }
}
