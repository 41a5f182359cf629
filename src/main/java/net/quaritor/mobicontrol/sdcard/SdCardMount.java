package net.quaritor.mobicontrol.sdcard;

import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * One storage volume of the device, with listeners told when its state changes.
 */
public class SdCardMount {
    private StorageVolume volume;
    private final List<SdCardStateListener> listeners = new CopyOnWriteArrayList<SdCardStateListener>();
    private SdCardState lastState;

    public SdCardMount(final StorageVolume volume) {
        this.volume = volume;
        this.lastState = SdCardState.fromMediaState(volume.getState());
    }

    StorageVolume getVolume() {
        return volume;
    }

    public File getMountPoint() {
        return volume.getDirectory();
    }

    public boolean isRemovable() {
        return volume.isRemovable();
    }

    public boolean isEmulated() {
        return volume.isEmulated();
    }

    public SdCardState getState() {
        return lastState;
    }

    /**
     * Applications cannot unmount storage on this platform (the mount service is a system part).
     */
    public void unmount(final boolean force) throws SdCardException {
        throw new SdCardException("Unmounting " + getMountPoint() + " is reserved to the system");
    }

    public void addListener(final SdCardStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final SdCardStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Takes the volume's new snapshot, null once the volume is no longer listed (removed), and tells
     * the listeners when the state differs from the one last seen.
     */
    void refreshState(@Nullable final StorageVolume current) {
        final SdCardState newState = current == null ? SdCardState.SD_CARD_REMOVED : SdCardState.fromMediaState(current.getState());
        if (current != null) {
            volume = current;
        }
        final SdCardState oldState = lastState;
        lastState = newState;
        if (oldState != newState) {
            for (SdCardStateListener listener : listeners) {
                listener.onSdCardStateChanged(this, oldState, newState);
            }
        }
    }
}
