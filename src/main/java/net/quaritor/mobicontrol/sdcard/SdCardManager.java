/*
 * Tracks the device's storage volumes as SdCardMount objects and reports state changes to their
 * listeners. The mount list is built from the StorageManager on the first getMounts call. The same
 * list is then updated in place by a broadcast receiver whenever media is mounted, unmounted,
 * shared, ejected or removed. USB mass-storage sharing is switched through a global system
 * setting.
 */
package net.quaritor.mobicontrol.sdcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's storage volumes, their state and USB sharing.
 */
@Singleton
public class SdCardManager {
    private static final String USB_MASS_STORAGE_ENABLED = "usb_mass_storage_enabled";

    private final Context context;
    private List<SdCardMount> mounts;

    @Inject
    public SdCardManager(final Context context) {
        this.context = context;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI. An IntentFilter without a data scheme matches only
        // intents that have no data, so without this line no event would arrive.
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Runs on the receiver's thread. refreshStates is synchronized with getMounts, so
                // a refresh never overlaps the first build of the list.
                refreshStates();
            }
        }, filter);
    }

    public synchronized List<SdCardMount> getMounts() throws SdCardException {
        if (mounts == null) {
            final List<StorageVolume> volumes = getStorageVolumes();
            // A copy-on-write list lets callers keep iterating a list they received while
            // refreshStates appends new volumes to it.
            mounts = new CopyOnWriteArrayList<SdCardMount>();
            for (StorageVolume volume : volumes) {
                mounts.add(new SdCardMount(volume));
            }
        }
        return mounts;
    }

    private List<StorageVolume> getStorageVolumes() throws SdCardException {
        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            throw new SdCardException("No storage manager");
        }
        return storageManager.getStorageVolumes();
    }

    /**
     * A storage volume is a snapshot: each mount takes its volume's new one (none once the volume is
     * no longer listed), and volumes not seen before are added.
     */
    private synchronized void refreshStates() {
        try {
            final List<SdCardMount> known = getMounts();
            // A copy is taken because matched volumes are removed from it as they are found.
            // Example: known mounts A and B, platform now lists B and C. A gets null and becomes
            // REMOVED, B takes its new snapshot, and C is added.
            final List<StorageVolume> volumes = new ArrayList<StorageVolume>(getStorageVolumes());
            for (SdCardMount mount : known) {
                // Matching relies on StorageVolume.equals between the old snapshot and the new
                // one.
                final int index = volumes.indexOf(mount.getVolume());
                mount.refreshState(index < 0 ? null : volumes.remove(index));
            }
            for (StorageVolume volume : volumes) {
                known.add(new SdCardMount(volume));
            }
        } catch (SdCardException ignored) {
            // no volumes to tell
        }
    }

    public boolean isStorageEmulated() throws SdCardException {
        return android.os.Environment.isExternalStorageEmulated();
    }

    public boolean hasRemovableStorage() throws SdCardException {
        for (SdCardMount mount : getMounts()) {
            // A removable mount that was last seen as removed does not count.
            if (mount.isRemovable() && mount.getState() != SdCardState.SD_CARD_REMOVED) {
                return true;
            }
        }
        return false;
    }

    public void unmountAll() throws SdCardException {
        for (SdCardMount mount : getMounts()) {
            if (mount.isRemovable() && mount.getState() != SdCardState.SD_CARD_REMOVED) {
                // SdCardMount.unmount always throws SdCardException. The first removable mount
                // still present therefore ends the loop with that exception.
                mount.unmount(true);
            }
        }
    }

    public void enableUsbShare() throws SdCardException {
        setUsbShare(true);
    }

    public void disableUsbShare() throws SdCardException {
        setUsbShare(false);
    }

    private void setUsbShare(final boolean enabled) throws SdCardException {
        try {
            // Writes 1 or 0. Writing global settings needs a system-level permission, and a
            // refused write surfaces as an SdCardException.
            Settings.Global.putInt(context.getContentResolver(), USB_MASS_STORAGE_ENABLED, enabled ? 1 : 0);
        } catch (SecurityException e) {
            throw new SdCardException("Cannot change USB sharing", e);
        }
    }
}
