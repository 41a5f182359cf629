/*
 * Guice module for LG devices that binds nothing itself and only supplies the vendor's MDM
 * manager.
 */
package net.quaritor.mobicontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lge.mdm.LGMDMManager;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * LG devices: the LG MDM manager.
 */
@CompatibleVendor(Vendor.LG)
@Id("lg-core")
public class LgCoreModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    /**
     * Singleton scope makes Guice call getInstance once and hand that same manager to every
     * injection point.
     */
    @Provides
    @Singleton
    LGMDMManager provideLgMdmManager() {
        return LGMDMManager.getInstance();
    }
}
