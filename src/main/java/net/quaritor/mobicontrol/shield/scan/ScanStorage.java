/*
 * Stores scheduling data for the scan feature in the Shield section of the settings storage. The
 * schedule sits under ScanSched, keyed by SCHEDULE_ID, and the last scan time is kept as epoch
 * milliseconds under LastScan. The default schedule is a daily interval starting at 00:00 of the
 * current day.
 */
package net.quaritor.mobicontrol.shield.scan;

import com.google.inject.Inject;

import java.util.Date;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.IntervalSchedule;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.shield.BaseScheduleStorage;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateMidnight;
import org.joda.time.Period;

/**
 * Provides read/write access to scheduling data for Scan feature.
 */
public class ScanStorage extends BaseScheduleStorage {
    @VisibleForTesting
    static final StorageKey LAST_SCAN = StorageKey.forSectionAndKey(
            "Shield", "LastScan");

    @VisibleForTesting
    static final StorageKey SCHEDULE_INTERVAL = StorageKey.forSectionAndKey(
            "Shield", "ScanSched");

    @VisibleForTesting
    static final String SCHEDULE_ID = ScanStorage.class.getCanonicalName() + ".schedule";

    @Inject
    public ScanStorage(final SettingsStorage settingsStorage, final Logger logger) {
        super(SCHEDULE_INTERVAL, SCHEDULE_ID, settingsStorage, logger);
    }

    /**
     * DateMidnight.now() is today at 00:00 in the default time zone, so the start usually lies in
     * the past; the interval is one standard day, 86,400,000 ms.
     */
    @NotNull
    @Override
    protected Schedule createDefaultSchedule() {
        // Every day starting at midnight, with no end date.
        final DateMidnight now = DateMidnight.now();
        final long intervalInMs = Period.days(1).toStandardDuration().getMillis();
        return new IntervalSchedule(SCHEDULE_ID, now.getMillis(), Long.MAX_VALUE, intervalInMs, true);
    }

    /**
     * Returns last scan date.
     *
     * @return last scan date
     */
    @NotNull
    public Date getLastScanDate() {
        // A missing value reads as 0, so a device that has no recorded scan gets new Date(0), the
        // epoch.
        final long lastScanMillis = getSettingsStorage().getValue(LAST_SCAN).getLong(0);
        return new Date(lastScanMillis);
    }

    /**
     * Sets last successful scan date.
     *
     * @param lastScanDate The date of last scan.
     */
    public void updateLastScanDate(final Date lastScanDate) {
        // Rejects null before writing; the stored long is lastScanDate.getTime(), so a date read
        // back equals the one written.
        Assert.notNull(lastScanDate, "lastScanDate parameter can't be null.");
        getSettingsStorage().setValue(LAST_SCAN, StorageValue.fromLong(lastScanDate.getTime()));
    }
}
