/*
 * Guice module that binds no instances of its own. Its three unscoped providers each take the
 * injected enterprise device manager and return one of its policies, so the injector must also
 * hold a binding for that manager or Guice rejects it at creation.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.WifiPolicy;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Samsung MDM 2 and later: the restriction, Wi-Fi and security policies of the enterprise device
 * manager bound by {@link SamsungCoreMdmV1Module}.
 */
@CompatibleMdm({Mdm.SAMSUNG_MDM2, Mdm.SAMSUNG_MDM21, Mdm.SAMSUNG_MDM3, Mdm.SAMSUNG_MDM4})
@CompatibleVendor(Vendor.SAMSUNG)
@Id("samsung-core-v2")
public class SamsungCoreMdmV2Module extends AbstractModule {
    // Configures nothing; all bindings come from the provider methods below.
    @Override
    protected void configure() {
    }

    // Asked again on every injection, since no scope annotation is present.
    @Provides
    RestrictionPolicy provideRestrictionPolicy(final EnterpriseDeviceManager enterpriseDeviceManager) {
        return enterpriseDeviceManager.getRestrictionPolicy();
    }

    @Provides
    WifiPolicy provideWifiPolicy(final EnterpriseDeviceManager enterpriseDeviceManager) {
        return enterpriseDeviceManager.getWifiPolicy();
    }

    @Provides
    SecurityPolicy provideSecurityPolicy(final EnterpriseDeviceManager enterpriseDeviceManager) {
        return enterpriseDeviceManager.getSecurityPolicy();
    }
}
