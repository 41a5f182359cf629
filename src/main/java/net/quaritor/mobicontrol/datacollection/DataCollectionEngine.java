package net.quaritor.mobicontrol.datacollection;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.transaction.Transaction;

/**
 * Keeps the collected data. {@link #restart(Transaction)} runs work (the upload) while collection
 * is held, then starts a new collection period with an empty storage.
 */
@Singleton
public class DataCollectionEngine {
    private final CollectedDataStorage storage;

    @Inject
    public DataCollectionEngine(final CollectedDataStorage storage) {
        this.storage = storage;
    }

    public CollectedDataStorage getStorageProcessor() {
        return storage;
    }

    public Iterable<CollectedItem> getAllCollectedItems() {
        return storage.getItems();
    }

    public <E extends Exception> void restart(final Transaction<E> transaction) throws E {
        synchronized (storage) {
            transaction.run();
            storage.clear();
        }
    }
}
