/*
 * Reads connection settings from the settings store: the numeric connection mode, and indexed
 * schedule entries that are each parsed into a period and a start/stop interval.
 */
package net.quaritor.comm.connectionschedule;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DateTimeUtils;

import org.jetbrains.annotations.Nullable;

public class ConnectionSettingsStorage {
    private final SettingsStorage settingsStorage;

    @Inject
    public ConnectionSettingsStorage(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    @Nullable
    public ConnectionScheduleItem getSchedule(int index) {
        // Each entry is stored under the Schedules section with the Schd key at the given index. A
        // missing value yields null, which the manager's readIntervals treats as the end of the
        // list.
        final StorageKey key = StorageKey.forSectionAndKey("Schedules", "Schd").at(index);
        String val = settingsStorage.getValue(key).getString(null);
        return (val != null) ? parseSchedule(val) : null;
    }

    @Nullable
    private ConnectionScheduleItem parseSchedule(String value) {
        // An entry holds period text, a comma, a start time, a dash and then a stop time. Without
        // a comma, indexOf gives -1 and substring throws. The period is the first enum value, in
        // declaration order, whose server name begins with the text before the comma, so an empty
        // prefix matches the first value.
        Period howOften = null;
        int pos = value.indexOf(',');
        String howOftenStr = value.substring(0, pos);
        for (Period p : Period.values()) {
            if (p.getServerName().startsWith(howOftenStr)) {
                howOften = p;
                break;
            }
        }

        int from = pos + 1;
        int to = value.indexOf('-', from);
        long start = DateTimeUtils.parseTime(value.substring(from, to));
        // The shift is zero, so the parsed times are used unchanged.
        final long shift = 0;

        long startTimeInLocalZone = start + shift;

        long stop = DateTimeUtils.parseTime(value.substring(to + 1));

        long stopTimeInLocalZone = stop + shift;

        // An unmatched period is rejected only here, after both times have been parsed.
        Assert.state(howOften != null, "howOften period can't be null. Input string: " + value);

        ConnectionInterval interval = new ConnectionInterval(startTimeInLocalZone, stopTimeInLocalZone);
        return new ConnectionScheduleItem(interval, howOften);
    }

    public boolean isScheduleConnectionModeEnabled() {
        return getConnectionMode() == 1;
    }

    public boolean isManualModeEnabled() {
        return getConnectionMode() == 2;
    }

    public int getConnectionMode() {
        StorageKey key = StorageKey.fromString("Comm.ConnMode");
        return settingsStorage.getValue(key).getInteger(0);
    }
}
