package net.quaritor.mobicontrol.featurecontrol.feature.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.feature.BooleanBaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.featurecontrol.DeviceFeaturePolicyException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardMount;
import net.quaritor.mobicontrol.sdcard.SdCardState;
import net.quaritor.mobicontrol.sdcard.SdCardStateListener;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Enable/disable unmounting of removable SD cards.
 * <p/>
 * By default, this value will be set to false. This enables SD card access.
 */
public class Enterprise22DisableSdCardAccessFeature extends BooleanBaseFeature implements SdCardStateListener {

    private static final String TAG = Enterprise22DisableSdCardAccessFeature.class.getSimpleName();
    private static final String DEVICE_FEATURE_SECTION = "DeviceFeature";
    private static final String DISABLE_SD_CARD = "DisableSDCard";
    private static final String DISABLE_MASS_STORAGE = "DisableMassStorage";
    private static final StorageKey STORAGE_KEY_DISABLE_MASS_STORAGE = new StorageKey(DEVICE_FEATURE_SECTION,
            DISABLE_MASS_STORAGE);


    private final Context context;
    private final SdCardManager sdCardManager;
    private final FeatureToaster toaster;
    private final MediaReceiver mediaReceiver;

    /**
     * This tracks whether listeners are attached, so repeated enables or disables do not add or
     * remove them twice.
     */
    private boolean isSdCardListeningEnabled;
    private boolean featureRestrictionState;

    @Inject
    public Enterprise22DisableSdCardAccessFeature(
            Context context, SdCardManager sdCardManager,
            SettingsStorage settingsStorage, FeatureToaster toaster,
            Logger logger) {
        super(settingsStorage, DISABLE_SD_CARD, false, logger);

        Assert.notNull(sdCardManager, "sdCardManager parameter can't be null.");
        Assert.notNull(toaster, "toaster parameter can't be null.");
        Assert.notNull(context, "context parameter can't be null.");

        this.context = context;
        this.sdCardManager = sdCardManager;
        this.toaster = toaster;

        // create media receiver
        this.mediaReceiver = new MediaReceiver();
    }

    @Override
    protected Context getContext() {
        return this.context;
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return this.mediaReceiver;
    }

    private final class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these three media actions are handled; the same three are registered in
            // setFeatureState.
            if ((intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
                    intent.getAction().equals(Intent.ACTION_MEDIA_SHARED) ||
                    intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))) {
                // proceed only when the feature is enabled
                if (getFeatureState()) {
                    getLogger().debug("[%s] @mediaReceiver, policy conflict detected, checking {isUsbMassStorageRestricted=%s} for unmounting removal storage ..", TAG, isUsbMassStorageRestricted());

                    // When DisableMassStorage is set in settings, this receiver only logs and
                    // unmounts nothing.
                    if (!(isUsbMassStorageRestricted())) {
                        try {
                            // Don't unmount internal sdcard.
                            handleDisableAllRemovalStorage();

                            // Display the feature control status message
                            toaster.showRestrictionMessage(getToastMessage());
                        } catch (SdCardException e) {
                            // Errors are logged, not rethrown, and the restriction message is
                            // skipped.
                            getLogger().error("[%s] setFeatureState, failed unmounting external SD storage, err=%s", TAG, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get current state of the feature
     *
     * @return true if feature is enabled else false
     */
    @Override
    public boolean getFeatureState() {
        // This is an in-memory value from the last setFeatureState call, not read from the device;
        // it is false until then.
        return this.featureRestrictionState;
    }

    /**
     * Set the state of feature. If true then feature is enabled else feature is disabled.
     *
     * @param expectedState Pass true if need to enable the feature else false
     * @throws net.quaritor.mobicontrol.feature.FeatureException
     *          will be thrown if an error occur while applying the feature setting.
     */
    @Override
    protected void setFeatureState(boolean expectedState) throws FeatureException {
        // Do not change below statements order.
        this.featureRestrictionState = expectedState;

        // First, if setting external removable drive will cause policy conflict, unmount external sd card
        if (expectedState) {
            // featureRestrictionState already holds the new value here, and the receivers and
            // listeners below read it through getFeatureState(). When DisableMassStorage is set,
            // nothing is unmounted now.
            if (!isUsbMassStorageRestricted()) {
                try {
                    // Don't unmount internal sdcard.
                    handleDisableAllRemovalStorage();
                } catch (SdCardException e) {
                    getLogger().error("[%s] setFeatureState, failed unmounting external SD storage, err=%s", TAG, e);
                    // On unmount failure the call ends before any receiver or listener is
                    // registered, but featureRestrictionState already holds true.
                    throw new FeatureException(new DeviceFeaturePolicyException(e));
                }
            }
        }

        // Proceed with remaining receivers reg or unreg.
        if (getFeatureState()) {
            // 1. install context receiver for removal storage changes (will be monitored)
            registerContextReceiver(Intent.ACTION_MEDIA_MOUNTED);
            registerContextReceiver(Intent.ACTION_MEDIA_SHARED);
            registerContextReceiver(Intent.ACTION_MEDIA_EJECT);

            // 2. this will handle actual SDCard state handling, unmounting ..
            setSdCardListenerEnabled(true);
        } else {
            // 1. remove context receiver first (stop intent monitoring)
            unregisterContextReceiver();

            // 2. remove external card state listeners
            setSdCardListenerEnabled(false);
        }
    }

    @Override
    public String getName() {
        return DISABLE_SD_CARD;
    }

    @Override
    public String getToastMessage() {
        return context.getString(R.string.str_toast_disable_sdcard_access);
    }

    /**
     * Callback to be made when the SdCard state is changed.
     *
     * @param sdCardMount - the corresponding SdCardMount object for the storage card
     * @param oldState    - SdCardMount's old state
     * @param newState    - SdCardMount's new state.
     */
    @Override
    public void onSdCardStateChanged(SdCardMount sdCardMount, SdCardState oldState, SdCardState newState) {
        getLogger().debug("[%s] onSdCardStateChanged {old=%s, new=%s}, sdCardMount=%s",
                TAG, oldState, newState, sdCardMount.getMountPoint().toString());

        try {
            // While the feature is on, every state change of a watched mount triggers an unmount
            // and a toast.
            if (getFeatureState()) {
                getLogger().debug("[%s] onSdCardStateChanged, Unmounting external point {%s} " +
                                "due to server policy ..",
                        TAG, sdCardMount.getMountPoint().toString());
                sdCardMount.unmount(false);

                // Display the feature control status message
                toaster.showRestrictionMessage(getToastMessage());
            }
        } catch (SdCardException e) {
            // Unmount errors are only logged; the toast is then not shown.
            getLogger().error("[%s] onSdCardStateChanged, failed reading SD card, err=%s", TAG, e);
        }
    }

    //*
    // Convenience Methods
    //*

    /**
     * Handler to unmount all external removable storage's
     *
     * @throws SdCardException - Raised if an I/O error occurs.
     */
    private synchronized void handleDisableAllRemovalStorage() throws SdCardException {
        // Synchronized on this feature so that the broadcast path and setFeatureState never run
        // the unmount loop at the same time.
        List<SdCardMount> mountList = sdCardManager.getMounts();
        if (mountList != null && !mountList.isEmpty()) {
            for (SdCardMount mount : mountList) {
                getLogger().debug("[%s] handleDisableAllRemovalStorage, mount info=%s", TAG, mount);

                // Only removable mounts are unmounted; internal storage stays mounted, and cards
                // already in SD_CARD_REMOVED are skipped.
                if (mount.isRemovable()) {
                    // Unmount removable devices only if its currently not removed
                    if (mount.getState() != SdCardState.SD_CARD_REMOVED) {
                        getLogger().info("[%s] Unmounting point %s", TAG, mount.getMountPoint().toString());
                        // An SdCardException here ends the loop, so mounts later in the list stay
                        // mounted.
                        mount.unmount(true);

                    }
                }
            }
        }
    }

    /**
     * Method to either enable/disable sdcard listeners for the <code>SdCardStateListener</code>.
     *
     * @param enable true to install the listeners, false to remove them
     */
    private void setSdCardListenerEnabled(boolean enable) {
        try {
            // If install or uninstall throws, the flag keeps its old value and the next call tries
            // again.
            if (enable && !isSdCardListeningEnabled) {
                installSdCardListenerForRemovalMounts();
                this.isSdCardListeningEnabled = true;
            } else if (!enable && isSdCardListeningEnabled) {
                uninstallSdCardListenerForRemovalMounts();
                this.isSdCardListeningEnabled = false;
            }
        } catch (SdCardException e) {
            getLogger().error("[%s] Failed adding/removing SD card listener, err=%s", TAG, e);
        }
    }

    /**
     * Install sdcard listener for all removable storage.
     *
     * @throws SdCardException - Raised if an I/O error occurs.
     */
    private void installSdCardListenerForRemovalMounts() throws SdCardException {
        // Listeners go only on removable mounts listed at this moment; mounts that appear later
        // get none.
        List<SdCardMount> mountList = sdCardManager.getMounts();
        if (mountList != null && !mountList.isEmpty()) {
            for (SdCardMount mount : mountList) {
                if (mount.isRemovable()) {
                    mount.addListener(this);
                }
            }
        }
    }

    /**
     * Uninstall sdcard listener for all removable storage.
     *
     * @throws SdCardException - Raised if an I/O error occurs.
     */
    private void uninstallSdCardListenerForRemovalMounts() throws SdCardException {

        List<SdCardMount> mountList = sdCardManager.getMounts();
        if (mountList != null && !mountList.isEmpty()) {
            for (SdCardMount mount : mountList) {
                if (mount.isRemovable()) {
                    mount.removeListener(this);
                }
            }
        }
    }

    /**
     * Method to verify if the feature control 'DisableMassStorage' is enabled on the device by Administrator
     *
     * @return boolean
     */
    private boolean isUsbMassStorageRestricted() {
        // A missing DisableMassStorage value counts as not restricted.
        return (getSettingsStorage().getValue(STORAGE_KEY_DISABLE_MASS_STORAGE).getBoolean(false));
    }

}
