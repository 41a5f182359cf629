/*
 * Stores scheduling data for clearing the quarantine in the Shield section of the settings
 * storage. The schedule sits under QuarClrSched, keyed by SCHEDULE_ID, and the last successful
 * clear time is kept as epoch milliseconds under LastQuarClr. Unlike the scan and definition
 * storages, its default schedule is a NullSchedule rather than an interval.
 */
package net.quaritor.mobicontrol.shield.quarantine;

import com.google.inject.Inject;

import java.util.Date;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.NullSchedule;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.shield.BaseScheduleStorage;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Interacts with settings storage to access scheduling settings data for quarantine clear feature.
 */
public class QuarantineStorage extends BaseScheduleStorage {

    @VisibleForTesting
    static final StorageKey LAST_QUARANTINE_UPDATE = StorageKey.forSectionAndKey(
            "Shield", "LastQuarClr");

    static final StorageKey SCHEDULE_INTERVAL = StorageKey.forSectionAndKey(
            "Shield", "QuarClrSched");

    /**
     * Built from the canonical class name plus a suffix, which keeps it distinct from the scan and
     * definition schedule IDs.
     */
    static final String SCHEDULE_ID = QuarantineStorage.class.getCanonicalName() + ".schedule";

    @Inject
    public QuarantineStorage(final SettingsStorage settingsStorage, final Logger logger) {
        super(SCHEDULE_INTERVAL, SCHEDULE_ID, settingsStorage, logger);
    }

    @NotNull
    @Override
    protected Schedule createDefaultSchedule() {
        // Only the schedule ID is supplied; no start time, end time or interval is set.
        return new NullSchedule(SCHEDULE_ID);
    }

    /**
     * Returns last quarantine storage clear date.
     *
     * @return last quarantine storage clear date
     */
    @NotNull
    public Date getLastQuarantineClearDate() {
        // With no stored value, getLong(0) yields 0 and the result is new Date(0), the epoch,
        // never null.
        final long lastScanMillis = getSettingsStorage().getValue(LAST_QUARANTINE_UPDATE).getLong(0);
        return new Date(lastScanMillis);
    }

    /**
     * Sets last successful quarantine clear date.
     *
     * @param lastQuarantineClear The date of last successful quarantine clear.
     */
    public void updateLastQuarantineClearDate(final Date lastQuarantineClear) {
        // Null input fails the assertion and leaves the stored date untouched; otherwise the
        // millisecond value overwrites the previous one.
        Assert.notNull(lastQuarantineClear, "lastQuarantineClear parameter can't be null.");
        getSettingsStorage().setValue(LAST_QUARANTINE_UPDATE, StorageValue.fromLong(lastQuarantineClear.getTime()));
    }
}
