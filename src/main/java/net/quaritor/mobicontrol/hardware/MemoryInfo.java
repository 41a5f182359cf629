package net.quaritor.mobicontrol.hardware;

/**
 * Storage and memory sizes of the device, in bytes.
 */
public interface MemoryInfo {

    long getInternalStorageTotal();

    long getInternalStorageFree();

    long getRamFree();
}
