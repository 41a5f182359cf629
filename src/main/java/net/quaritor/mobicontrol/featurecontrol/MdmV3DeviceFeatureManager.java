package net.quaritor.mobicontrol.featurecontrol;

import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;

/**
 * Differs from MdmV2DeviceFeatureManager only in how Wi-Fi is set; reading the Wi-Fi state is
 * inherited unchanged.
 */
public class MdmV3DeviceFeatureManager
    extends MdmV2DeviceFeatureManager {

    @Inject
    public MdmV3DeviceFeatureManager(Context context,
                                     EnterpriseDeviceManager edm,
                                     RestrictionPolicy restrictionPolicy) {
        super(context, edm, restrictionPolicy);
    }

    /**
     * Allows or disallows Wi-Fi through the restriction policy.
     *
     * @param enabled true to allow Wi-Fi, false to disallow it
     */
    @Override
    public void setWiFiState(boolean enabled) {
        getRestrictionPolicy().allowWiFi(enabled);
    }

}
