package net.quaritor.mobicontrol.shield;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.IntervalSchedule;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Handles retrieving the schedule stored in the non-volatile memory.
 */
public abstract class BaseScheduleStorage {
    private final StorageKey scheduleIntervalKey;
    private final String scheduleId;
    private final SettingsStorage settingsStorage;
    private final Logger logger;

    /**
     * Constructor with all required parameters.
     * @param scheduleIntervalKey the key of the stored interval that will be used to create schedule.
     * @param scheduleId the id of the schedule.
     * @param settingsStorage the {@link SettingsStorage} to be used.
     * @param logger the {@link Logger} to be used.
     */
    protected BaseScheduleStorage(final StorageKey scheduleIntervalKey,
            final String scheduleId,
            final SettingsStorage settingsStorage,
            final Logger logger)
    {
        Assert.notNull(scheduleIntervalKey, "scheduleIntervalKey parameter can't be null.");
        Assert.hasLength(scheduleId, "scheduleId parameter can't be null or empty.");

        this.scheduleIntervalKey = scheduleIntervalKey;
        this.scheduleId = scheduleId;

        this.settingsStorage = settingsStorage;
        this.logger = logger;
    }

    /**
     * Create schedule instance from stored serialized information.
     *
     * @return the {@link Schedule} instance created.
     */
    public Schedule getSchedule() {
        final String TAG = "[getUpdateSchedule]";
        logger.debug("[%s]%s - begin", getClass().getCanonicalName(), TAG);

        // getString(null) turns a missing setting into null instead of an IllegalStateException.
        final String scheduleString = settingsStorage.getValue(scheduleIntervalKey).getString(null);
        logger.debug("[%s]%s - scheduleString: %s", getClass().getCanonicalName(), TAG,
                scheduleString);

        final Schedule schedule;
        // With no stored interval, the subclass default is used.
        if (scheduleString == null) {
            schedule = createDefaultSchedule();
        } else {
            // A stored interval always gets the scheduleId passed to the constructor. Removing and
            // adding therefore address the same id across calls, whatever the interval is.
            schedule = IntervalSchedule.fromString(scheduleId, scheduleString);
        }

        logger.debug("[%s]%s - end - %s", getClass().getCanonicalName(), TAG, schedule);
        return schedule;
    }

    /**
     * Returns the default schedule, used only if no stored one exists.
     *
     * @return a {@link Schedule} instance.
     */
    @NotNull
    protected abstract Schedule createDefaultSchedule();

    /**
     * The {@link SettingsStorage} instance.
     *
     * @return the {@link SettingsStorage} instance.
     */
    @NotNull
    protected SettingsStorage getSettingsStorage() {
        return settingsStorage;
    }

}
