/*
 * Maps the DeviceFeatureManager operations onto policy objects taken from the enterprise device
 * manager at construction. Wi-Fi, Bluetooth, camera and microphone go to the misc policy, Android
 * Market switching goes to the application policy, and roaming data, sync and push go to the
 * roaming policy. Each of these methods is a single pass-through call and keeps no state of its
 * own. The market query is the exception: it does not use the application policy and instead asks
 * the package manager whether any activity handles a market link.
 */
package net.quaritor.mobicontrol.featurecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.android.mdm.facade.ApplicationPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;
import net.quaritor.mobicontrol.android.mdm.facade.MiscPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.RoamingPolicy;

/**
 * Device feature manager to enable/disable device features using MDM API v1
 */
public class MdmV1DeviceFeatureManager implements DeviceFeatureManager {

    /**
     * Passed as the argument of every hardware is-enabled query, here and in the subclasses.
     */
    protected static final boolean SHOW_DEBUG_MSG = true;

    private final Context context;
    private final MiscPolicy hwPolicy;
    private final ApplicationPolicy appPolicy;
    private final RoamingPolicy roamingPolicy;

    @Inject
    public MdmV1DeviceFeatureManager(Context context, EnterpriseDeviceManager edm) {
        this.context = context;
        // The policies are fetched once, and every later call reuses these references.
        hwPolicy = edm.getMiscPolicy();
        appPolicy = edm.getApplicationPolicy();
        roamingPolicy = edm.getRoamingPolicy();
    }

    @Override
    public void setWiFiState(boolean enabled) {
        hwPolicy.setWiFiState(enabled);
    }

    @Override
    public void setBluetoothState(boolean enabled) {
        hwPolicy.setBluetoothState(enabled);
    }

    @Override
    public void setCameraState(boolean enabled) {
        hwPolicy.setCameraState(enabled);
    }

    @Override
    public void setMicrophoneState(boolean enabled) {
        hwPolicy.setMicrophoneState(enabled);
    }

    @Override
    public boolean isWiFiEnabled() {
        return hwPolicy.isWiFiEnabled(SHOW_DEBUG_MSG);
    }

    @Override
    public boolean isBluetoothEnabled() {
        return hwPolicy.isBluetoothEnabled(SHOW_DEBUG_MSG);
    }

    @Override
    public boolean isCameraEnabled() {
        return hwPolicy.isCameraEnabled(SHOW_DEBUG_MSG);
    }

    @Override
    public boolean isMicrophoneEnabled() {
        return hwPolicy.isMicrophoneEnabled(SHOW_DEBUG_MSG);
    }

    /**
     * Method disables/enables Android Market application
     *
     * @param enabled true to enable, false to disable
     */
    @Override
    public void setAndroidMarketState(boolean enabled) {
        if (enabled) {
            appPolicy.enableAndroidMarket();
        } else {
            appPolicy.disableAndroidMarket();
        }
    }

    @Override
    public void setRoamingDataState(boolean enabled) {
        roamingPolicy.setRoamingData(enabled);
    }

    @Override
    public void setRoamingSyncState(boolean enabled) {
        roamingPolicy.setRoamingSync(enabled);
    }

    @Override
    public void setRoamingPushState(boolean enabled) {
        roamingPolicy.setRoamingPush(enabled);
    }

    @Override
    public boolean isRoamingDataEnabled() {
        return roamingPolicy.isRoamingDataEnabled();
    }

    @Override
    public boolean isRoamingSyncEnabled() {
        return roamingPolicy.isRoamingSyncEnabled();
    }

    @Override
    public boolean isRoamingPushEnabled() {
        return roamingPolicy.isRoamingPushEnabled();
    }

    private List<ResolveInfo> resolveVendingComponent() {
        // Activities are matched on the VIEW action and the market: scheme. Flags of 0 apply no
        // extra filtering.
        final Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=foo"));
        return context.getPackageManager().queryIntentActivities(marketIntent, 0);
    }

    /**
     * isAndroidMarketEnabled
     *
     * @return true - not disabled
     */
    @Override
    public boolean isAndroidMarketEnabled() {
        final List<ResolveInfo> resolveInfoList = resolveVendingComponent();
        // Example: when no activity resolves, the list is empty and the result is false. A null
        // list is treated the same way.
        return resolveInfoList != null && !resolveInfoList.isEmpty();
    }

}
