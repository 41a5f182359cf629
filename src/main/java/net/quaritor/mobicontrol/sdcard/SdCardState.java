/*
 * Maps the platform media-state strings to the states that mounts report to their listeners.
 */
package net.quaritor.mobicontrol.sdcard;

import android.os.Environment;

/**
 * State of a storage mount, from the platform's media state.
 */
public enum SdCardState {
    SD_CARD_MOUNTED,
    SD_CARD_MOUNTED_READ_ONLY,
    SD_CARD_UNMOUNTED,
    SD_CARD_SHARED,
    SD_CARD_REMOVED,
    SD_CARD_UNKNOWN;

    public static SdCardState fromMediaState(final String state) {
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return SD_CARD_MOUNTED;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return SD_CARD_MOUNTED_READ_ONLY;
        } else if (Environment.MEDIA_UNMOUNTED.equals(state) || Environment.MEDIA_EJECTING.equals(state)) {
            return SD_CARD_UNMOUNTED;
        } else if (Environment.MEDIA_SHARED.equals(state)) {
            return SD_CARD_SHARED;
        } else if (Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state)) {
            return SD_CARD_REMOVED;
        }
        // A null state, and states such as checking or unmountable, end up here.
        return SD_CARD_UNKNOWN;
    }
}
