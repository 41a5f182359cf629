package net.quaritor.mobicontrol.featurecontrol.feature.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.feature.SettingsPreferenceBaseFeature;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Disables USB mass storage.
 * <p/>
 * Mechanism via <code>Settings.Secure</code> is used.
 */
@Permission(id="android.permission.WRITE_SECURE_SETTINGS", target=Settings.Secure.class)
public class Enterprise22DisableUSBMassStorageFeature extends SettingsPreferenceBaseFeature {

    private static final String TAG = Enterprise22DisableUSBMassStorageFeature.class.getSimpleName();
    private static final String DISABLE_MASS_STORAGE = "DisableMassStorage";

    private final Context context;
    private final FeatureToaster toaster;
    private final UsbMediaReceiver usbReceiver;
    private final SdCardManager sdCardManager;

    @Inject
    public Enterprise22DisableUSBMassStorageFeature(Context context, SettingsStorage settingsStorage,
                                          SdCardManager sdCardManager,
                                          FeatureToaster toaster, Logger logger) {
        super(context, settingsStorage, DISABLE_MASS_STORAGE, toaster, logger, true);
        Assert.notNull(sdCardManager, "sdCardManager parameter can't be null.");
        this.sdCardManager = sdCardManager;
        this.context = context;
        this.toaster = toaster;
        this.usbReceiver = new UsbMediaReceiver();
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return this.usbReceiver;
    }

    protected FeatureToaster getToaster() {
        return toaster;
    }

    private final class UsbMediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // proceed only when the feature is enabled
            if (getFeatureState()) {
                getLogger().debug("[%s] @usbReceiver, USB state changed recv'ed {intent=%s}", TAG, intent);
                onHandlePolicyConflict(context, intent);
            }
        }
    }

    /**
     * Set SettingsPreferenceBaseFeature preference
     *
     * @param context Context
     * @param enabled indicates if preference is set to enabled or disabled
     */
    @Override
    protected void setPreferenceEnabled(final Context context, final boolean enabled) {
        // The secure setting is written first, then USB share is switched to match. A failure to
        // switch USB share is only logged, so the two can disagree.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED, enabled ? 1 : 0);
        getLogger().info("[%s] [setPreferenceEnabled] - enabled=%s", TAG, String.valueOf(enabled));

        // update internal path
        updateInternalUsbState(enabled);
    }

    /**
     * Get SettingsPreferenceBaseFeature preference
     *
     * @param context Context
     * @return true if preference is set to enable and false if preference is set to disable
     */
    @Override
    protected boolean isPreferenceEnabled(final Context context) {
        boolean enabled = true;

        try {
            // Any positive value counts as enabled; 0 or a negative value counts as disabled.
            int value = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED);
            enabled = value > 0;
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as disabled, so the initial true is replaced on every path.
            enabled = false;

            getLogger().error("[%s] [isPreferenceEnabled] - err, e=%s", TAG, e.getMessage());
        }

        return enabled;
    }

    @Override
    protected void setFeatureState(boolean expectedState) throws FeatureException {
        // The base class applies the preference first. Receivers then follow the resulting
        // getFeatureState(), not expectedState directly.
        super.setFeatureState(expectedState);

        // Proceed with remaining receivers reg or unreg.
        if (getFeatureState()) {
            // 1. install context receiver for removal storage changes (will be monitored)
            registerContextReceiver(Intent.ACTION_MEDIA_MOUNTED);
            registerContextReceiver(Intent.ACTION_MEDIA_SHARED);
        } else {
            // 1. remove context receiver first (stop intent monitoring)
            unregisterContextReceiver();
        }
    }

    /**
     * Return the toastMessage to be displayed when this Feature is applied.
     *
     * @return A String object containing Toast message to be displayed.
     */
    @Override
    public String getToastMessage() {
        return getContext().getString(R.string.str_toast_disable_mass_storage);
    }

    /**
     * Get the name string to identify this feature.
     */
    @Override
    public String getName() {
        return DISABLE_MASS_STORAGE;
    }

    //*
    // Convenience Methods
    //*

    /**
     * Convenience update state of sdcard.
     *
     * @param enabled true to enable; otherwise false to disable.
     */
    private void updateInternalUsbState(boolean enabled) {
        try {
            if (enabled) {
                getLogger().debug("[%s] Enabling USB share ..", TAG);
                sdCardManager.enableUsbShare();
            } else {
                getLogger().debug("[%s] Disabling USB share ..", TAG);
                sdCardManager.disableUsbShare();
            }
        } catch (SdCardException e) {
            getLogger().warn("[%s] Failed USB share operation, err=%s", TAG, e);
        }
    }

    /**
     * Handler to unmount all external removable storage's
     */
    protected void disableAllStorageShared() {
        try {
            // Errors are logged, not rethrown, so the caller still shows the restriction toast.
            sdCardManager.unmountAll();
        } catch (SdCardException e) {
            getLogger().error("[%s] Failed unmounting all storage, err=%s", TAG, e);
        }
    }

    /**
     * Handle when intent occurs with enabled policy.
     *
     * @param context the receiving context
     * @param intent the received media intent
     */
    protected void onHandlePolicyConflict(Context context, Intent intent) {
        // Only MOUNTED and SHARED are acted on, the two actions setFeatureState registers for.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
                intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
            // disable preference
            if (isPreferenceEnabled(context)) {
                // The setting is written directly, not through setPreferenceEnabled, so
                // enableUsbShare or disableUsbShare is not called from here.
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED, 0);
                getLogger().info("[%s] [setPreferenceEnabled] - enabled=%s", TAG, String.valueOf(false));
            }

            // disable all storage
            disableAllStorageShared();

            // Display feature control status message
            getToaster().showRestrictionMessage(getToastMessage());
        }
    }

}
