package net.quaritor.mobicontrol.datacollection;

import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.util.DateTimeUtils;

/**
 * Samples collected since the last upload, per item, in collection order.
 */
@Singleton
public class CollectedDataStorage {
    /** Column of the sample count and times (Windows FILETIME). */
    public static final int TIME_COLUMN = 0;
    /** Column of the sample values. */
    public static final int VALUE_COLUMN = 1;

    private final Map<CollectedItem, List<Sample>> samples = new LinkedHashMap<>();

    public synchronized void store(final CollectedItem item, final long timeMillis, final byte[] value) {
        List<Sample> list = samples.get(item);
        if (list == null) {
            list = new ArrayList<>();
            samples.put(item, list);
        }
        list.add(new Sample(timeMillis, value));
    }

    public synchronized List<CollectedItem> getItems() {
        return new ArrayList<>(samples.keySet());
    }

    /**
     * @return the latest value of the item, or null if none was collected
     */
    public synchronized byte[] getLatestValue(final CollectedItem item) {
        final List<Sample> list = samples.get(item);
        return list == null ? null : list.get(list.size() - 1).value;
    }

    /**
     * Writes one column of the item's samples: {@link #TIME_COLUMN} = int count then one long
     * time per sample, {@link #VALUE_COLUMN} = one buffer per sample.
     *
     * @return number of bytes written
     */
    public synchronized int serialize(final CollectedItem item, final SotiDataBuffer buffer, final int column) throws IOException {
        final List<Sample> list = samples.get(item);
        if (list == null) {
            return 0;
        }
        final int start = buffer.getPosition();
        if (column == TIME_COLUMN) {
            buffer.writeInt(list.size());
            for (Sample sample : list) {
                buffer.writeLong(DateTimeUtils.convertJavaTimeToWindowsTime(sample.time));
            }
        } else {
            for (Sample sample : list) {
                final SotiDataBuffer value = new SotiDataBuffer();
                value.write(sample.value, 0, sample.value.length);
                buffer.writeBuffer(value);
            }
        }
        return buffer.getPosition() - start;
    }

    public synchronized void clear() {
        samples.clear();
    }

    private static class Sample {
        private final long time;
        private final byte[] value;

        Sample(final long time, final byte[] value) {
            this.time = time;
            this.value = value;
        }
    }
}
