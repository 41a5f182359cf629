/*
 * Reads the battery percentage from the last sticky ACTION_BATTERY_CHANGED intent and scales its
 * level; a missing broadcast or level surfaces as BatteryException.
 */
package net.quaritor.mobicontrol.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.inject.Inject;

/**
 * Reads the battery state from the sticky battery broadcast.
 */
public class BatteryInfo {
    private final Context context;

    @Inject
    public BatteryInfo(final Context context) {
        this.context = context;
    }

    public BatteryStatus getInfo() throws BatteryException {
        // Registering a null receiver registers nothing and only returns the current sticky
        // broadcast, or null if none exists.
        final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            throw new BatteryException("no battery state broadcast");
        }
        final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The -1 defaults mark missing extras; a zero scale would also divide by zero below.
        if (level < 0 || scale <= 0) {
            throw new BatteryException("battery level unknown");
        }
        // Integer division truncates: level 57 on scale 200 gives 5700/200 = 28 percent.
        return new BatteryStatus(level * 100 / scale);
    }

    /**
     * Battery state; the level is in percent.
     */
    public static class BatteryStatus {
        private final int level;

        BatteryStatus(final int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }
}
