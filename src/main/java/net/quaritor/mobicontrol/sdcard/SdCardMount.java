package net.quaritor.mobicontrol.sdcard;

import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One storage volume of the device, with listeners told when its state changes.
 */
public class SdCardMount {
    private final StorageVolume volume;
    private final List<SdCardStateListener> listeners = new CopyOnWriteArrayList<SdCardStateListener>();
    private SdCardState lastState;

    public SdCardMount(final StorageVolume volume) {
        this.volume = volume;
        this.lastState = getState();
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
        return SdCardState.fromMediaState(volume.getState());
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
     * Tells the listeners when the state differs from the one last seen.
     */
    void refreshState() {
        final SdCardState newState = getState();
        final SdCardState oldState = lastState;
        lastState = newState;
        if (oldState != newState) {
            for (SdCardStateListener listener : listeners) {
                listener.onSdCardStateChanged(this, oldState, newState);
            }
        }
    }
}
