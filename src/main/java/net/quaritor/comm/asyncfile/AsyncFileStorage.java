/*
 * Routes incoming file-block messages to one FileSaver per destination key. The saver is created
 * on the first block for a key and reused for later blocks, so each file's blocks are written in
 * arrival order by that saver's own thread. All public methods synchronize on this instance, but
 * writer threads also change the savers map, removing their entry once a file is finished.
 */
package net.quaritor.comm.asyncfile;

import android.content.Context;

import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

import org.jetbrains.annotations.Nullable;

public class AsyncFileStorage {

    private final Context context;
    private final Environment environment;
    private final SettingsStorage storage;
    private final EventJournal journal;
    private final Logger logger;
    private final MessageBus messageBus;
    private final Map<String, FileSaver> savers;
    private final FileSystem fileSystem;

    @Inject
    public AsyncFileStorage(Context context, Environment environment, SettingsStorage storage, EventJournal journal, Logger logger, MessageBus messageBus, FileSystem fileSystem) {
        this.context = context;
        this.environment = environment;
        this.storage = storage;
        this.journal = journal;
        this.logger = logger;
        this.messageBus = messageBus;
        this.fileSystem = fileSystem;
        // a saver's writer thread removes its own entry when its file is done
        this.savers = new ConcurrentHashMap<>();
    }

    public synchronized void add(CommFileBlockMsg message) throws AsyncFileStorageException {
        add(message, null);
    }

    private String getKey(String fileName) {
        // For example, "report.pdf" becomes "report.pdf.mrx.tmp". The same string is passed to
        // FileSaver as its destination path, so the key is also the temp file's name.
        return fileName + ".mrx.tmp";
    }

    public synchronized boolean exists(String fileName) {
        String key = getKey(fileName);
        FileSaver saver = savers.get(key);
        return (saver != null);
    }

    public synchronized void add(CommFileBlockMsg message, @Nullable String fileName) throws AsyncFileStorageException {
        final String key;
        if (fileName != null) {
            key = getKey(fileName);
        } else {
            // Without an explicit name, the message's own temp name is used as the key as is,
            // without going through getKey.
            key = message.getTmpFileName();
        }
        FileSaver saver;
        if (savers.containsKey(key)) {
            saver = savers.get(key);
        } else{
            saver = new FileSaver(context, environment, storage, journal, key, logger, messageBus, savers, key, fileSystem);
            savers.put(key,saver);
        }
        // If this saver's writer failed earlier, addFileChunk removes the map entry and throws, so
        // the next block for the same key starts a fresh saver.
        saver.addFileChunk(message);
    }

    public synchronized void clear() {
        // Interrupting ends each writer waiting on its queue. Temp files already written stay on
        // disk, since nothing here deletes them.
        for (FileSaver saver : savers.values()) {
            saver.interrupt();
        }
        savers.clear();
    }

}
