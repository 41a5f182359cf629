/*
 * Schedules a single deferred package install from a descriptor's install date. The Windows-format
 * date is converted once in the constructor. When the UTC flag is 0, the default time zone's
 * offset at that instant is subtracted; for a +2h zone (7,200,000 ms) the next time is installTime
 * minus 7,200,000. The time is fixed regardless of currentTime, and the id depends only on the
 * descriptor id.
 */
package net.quaritor.mobicontrol.packager;

import java.util.TimeZone;

import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.util.DateTimeUtils;

public class PackageInstallSchedule implements Schedule {

    public static final String SCHEDULE_ID_PREFIX = "PACKAGE_INSTALL_SCHEDULE_";

    private final PackageDescriptor packageDescriptor;
    private final long installTime;
    private final int tzOffset;

    PackageInstallSchedule(final PackageDescriptor packageDescriptor) {
        this.packageDescriptor = packageDescriptor;
        this.installTime = DateTimeUtils.convertWindowsTimeToUnixTime(this.packageDescriptor
                .getInstallDate());
        int useUTC = packageDescriptor.getUseUTC();
        if (useUTC == 0) {
            this.tzOffset = TimeZone.getDefault().getOffset(installTime);
        } else {
            this.tzOffset = 0;
        }
    }

    public boolean isPackageScheduledTimePassed() {
        final long systemCurrentTime = System.currentTimeMillis();
        return (getNextTime(systemCurrentTime) < systemCurrentTime);
    }

    @Override
    public String getId() {
        return SCHEDULE_ID_PREFIX + Long.toString(packageDescriptor.getId().longValue());
    }

    @Override
    public boolean shouldWakeup() {
        return false;
    }

    @Override
    public boolean hasNext(final long currentTime) {
        // Uses the same fixed instant as getNextTime, and turns false once currentTime reaches it.
        return (currentTime < (installTime - tzOffset));
    }

    @Override
    public long getNextTime(final long currentTime) {
        return installTime - this.tzOffset;
    }

}
