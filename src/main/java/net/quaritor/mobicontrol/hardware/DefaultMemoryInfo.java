/*
 * Reports the total and free space of the data partition through StatFs, and free RAM through
 * ActivityManager, each in bytes.
 */
package net.quaritor.mobicontrol.hardware;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.inject.Inject;

/**
 * {@link MemoryInfo} of the data partition and the {@link ActivityManager}.
 */
public class DefaultMemoryInfo implements MemoryInfo {

    private final Context context;

    @Inject
    public DefaultMemoryInfo(Context context) {
        this.context = context;
    }

    @Override
    public long getInternalStorageTotal() {
        // A new StatFs is built on each call, so the figures reflect the partition at that moment.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    @Override
    public long getInternalStorageFree() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks exclude blocks reserved for the system, so this can be lower than the
        // raw free block count.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    @Override
    public long getRamFree() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
}
