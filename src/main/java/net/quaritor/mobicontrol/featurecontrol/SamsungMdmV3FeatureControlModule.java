/*
 * Reuses the MDM 2 feature list unchanged and only replaces the DeviceFeatureManager binding with
 * the version 3 implementation, for MDM 3 and MDM 4 devices.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Features of Samsung MDM 3 and later.
 */
@Id("feature-control")
@CompatibleMdm({Mdm.SAMSUNG_MDM3, Mdm.SAMSUNG_MDM4})
@CompatibleVendor(Vendor.SAMSUNG)
public class SamsungMdmV3FeatureControlModule extends SamsungMdmV2FeatureControlModule {

    @Override
    protected void bindDeviceFeatureManager() {
        bind(DeviceFeatureManager.class).to(MdmV3DeviceFeatureManager.class).in(Singleton.class);
    }
}
