/*
 * Stores scheduling data for definition updates in the Shield section of the settings storage. The
 * schedule sits under DefSched, keyed by SCHEDULE_ID, and the last successful update time is kept
 * as epoch milliseconds under LastDefUpdate. The default schedule is a weekly interval anchored to
 * the Sunday of the current week.
 */
package net.quaritor.mobicontrol.shield.definition;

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
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Provides read/write access to scheduling data for Definition Update feature.
 */
public class DefinitionStorage extends BaseScheduleStorage {

    @VisibleForTesting
    static final StorageKey LAST_DEFINITIONS_UPDATE = StorageKey.forSectionAndKey(
            "Shield", "LastDefUpdate");

    @VisibleForTesting
    static final StorageKey SCHEDULE_INTERVAL = StorageKey.forSectionAndKey(
            "Shield", "DefSched");

    /**
     * Derived from the class's canonical name plus a suffix; it is handed both to the base class
     * and to each default schedule built here.
     */
    @VisibleForTesting
    static final String SCHEDULE_ID = DefinitionStorage.class.getCanonicalName() + ".schedule";

    /**
     * Joda-Time ISO day-of-week value, where 7 is Sunday.
     */
    @VisibleForTesting
    static final int DEFAULT_DAY = 7;

    @VisibleForTesting
    static final int DEFAULT_INTERVAL_DAYS = 7;

    @Inject
    public DefinitionStorage(final SettingsStorage settingsStorage, final Logger logger) {
        super(SCHEDULE_INTERVAL, SCHEDULE_ID, settingsStorage, logger);
    }

    /**
     * setCopy moves within the current Monday-to-Sunday week, so the start can lie up to six days
     * ahead, and toDateMidnight drops the time of day; called on a Wednesday, the first run is
     * that week's Sunday at 00:00, four days later.
     */
    @NotNull
    @Override
    protected Schedule createDefaultSchedule() {
        // Every week on Sunday at midnight, with no end date.
        final DateMidnight now = DateTime.now().dayOfWeek().setCopy(DEFAULT_DAY).toDateMidnight();
        // Seven standard days of 86,400,000 ms each gives 604,800,000 ms between runs.
        final long intervalInMs = Period.days(DEFAULT_INTERVAL_DAYS).toStandardDuration().getMillis();
        return new IntervalSchedule(SCHEDULE_ID, now.getMillis(), Long.MAX_VALUE, intervalInMs, true);
    }

    /**
     * Get last successful definitions update date.
     *
     * @return last successful update date/time.
     */
    @NotNull
    public Date getLastDefinitionsUpdateDate() {
        // A missing value reads as 0, so before the first recorded update this returns new
        // Date(0), the epoch, rather than null.
        final long lastScanMillis = getSettingsStorage().getValue(LAST_DEFINITIONS_UPDATE).getLong(0);
        return new Date(lastScanMillis);
    }

    /**
     * Sets last successful update date.
     *
     * @param lastDefinitionsUpdateDate The date of last definitions successful update.
     */
    public void updateLastDefinitionsUpdateDate(final Date lastDefinitionsUpdateDate) {
        // A null date is rejected by the assertion before anything is written; the date is stored
        // as its millisecond value, so it reads back exactly through getLastDefinitionsUpdateDate.
        Assert.notNull(lastDefinitionsUpdateDate, "lastDefinitionsUpdateDate parameter can't be null.");
        getSettingsStorage().setValue(LAST_DEFINITIONS_UPDATE, StorageValue.fromLong(lastDefinitionsUpdateDate.getTime()));
    }
}
