/*
 * Keeps the device-wide background data setting switched off while the feature is active, using
 * ConnectivityManager to read and write it. setFeatureState lets the base class apply the change
 * first. It then registers a broadcast receiver for background-data change events while the
 * feature is on, and removes it when the feature goes off. The receiver undoes any re-enable that
 * happens in the meantime and shows a restriction toast. The receiverRegistered flag is the state
 * shared between these steps and records whether the context currently holds the receiver.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.annotation.Permissions;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.feature.SettingsPreferenceBaseFeature;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

@Permissions({
        @Permission(id = "android.permission.CONNECTIVITY_INTERNAL",
                target = ConnectivityManager.class),
        @Permission(id = "android.permission.CHANGE_BACKGROUND_DATA_SETTING",
                target = ConnectivityManager.class)})
public class Enterprise30DisableBackgroundDataFeature extends SettingsPreferenceBaseFeature {

    private static final String DISABLE_BACKGROUND_DATA = "DisableBackgroundData";

    private static final String TAG = Enterprise30DisableBackgroundDataFeature.class.getSimpleName();

    private final FeatureToaster toaster;

    private final ConnectivityManager connectivityManager;

    // Set only after registerReceiver and cleared after unregisterReceiver, so turning the feature
    // off never unregisters a receiver this instance did not register, which
    // Context.unregisterReceiver would reject with an exception.
    private boolean receiverRegistered;

    private final BroadcastReceiver backgroundDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the background-data change action, only while the feature reports
            // active, and only if data is currently enabled. Once setPreferenceEnabled has turned
            // data off, a later change event fails the last check and does nothing, so the revert
            // does not loop.
            if (intent.getAction().equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)
                    && getFeatureState() && isPreferenceEnabled(context)) {
                // disable it again
                setPreferenceEnabled(context, false);
                // show a message to the user
                toaster.showRestrictionMessage(getToastMessage());
            }
        }
    };

    @Inject
    public Enterprise30DisableBackgroundDataFeature(Context context, SettingsStorage settingsStorage, FeatureToaster toaster, Logger logger) {
        super(context, settingsStorage, DISABLE_BACKGROUND_DATA, toaster, logger, true);
        // getSystemService may return null; both preference methods then treat the manager as
        // absent, making writes a no-op and reads report disabled.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Assert.notNull(toaster, "toaster parameter can't be null.");
        this.toaster = toaster;
    }

    @Override
    protected void setPreferenceEnabled(Context context, boolean enabled) {
        if (connectivityManager != null) {
            connectivityManager.setBackgroundDataSetting(enabled);
            getLogger().info("[%s] [setPreferenceEnabled] - enabled=%s", TAG, String.valueOf(enabled));
        }
    }

    @Override
    protected boolean isPreferenceEnabled(Context context) {
        return connectivityManager != null && connectivityManager.getBackgroundDataSetting();
    }

    @Override
    protected void setFeatureState(boolean expectedState) throws FeatureException {
        super.setFeatureState(expectedState);

        if (getFeatureState()) {
            getContext().registerReceiver(backgroundDataReceiver,
                    new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
            receiverRegistered = true;
        } else if (receiverRegistered) {
            getContext().unregisterReceiver(backgroundDataReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public String getName() {
        return DISABLE_BACKGROUND_DATA;
    }

    @Override
    public String getToastMessage() {
        return getContext().getString(R.string.str_toast_disable_background_data);
    }
}
