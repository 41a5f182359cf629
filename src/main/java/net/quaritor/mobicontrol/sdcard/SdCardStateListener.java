package net.quaritor.mobicontrol.sdcard;

/**
 * Told when a storage mount changes state.
 */
public interface SdCardStateListener {

    void onSdCardStateChanged(SdCardMount sdCardMount, SdCardState oldState, SdCardState newState);
}
