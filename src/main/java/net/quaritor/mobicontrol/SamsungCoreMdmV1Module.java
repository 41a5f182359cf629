/*
 * Guice module that builds the vendor enterprise device manager from the Android context and
 * exposes that manager's application policy for injection.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Samsung devices: the Samsung enterprise device manager and its application policy.
 */
@CompatibleVendor(Vendor.SAMSUNG)
@Id("samsung-core")
public class SamsungCoreMdmV1Module extends AbstractModule {

    private final Context context;

    public SamsungCoreMdmV1Module(final Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        // Created once when Guice runs configure, so every injection shares this one manager
        // instance.
        bind(EnterpriseDeviceManager.class).toInstance(new EnterpriseDeviceManager(context));
    }

    /**
     * Unscoped, so each injection asks the bound manager for its application policy again.
     */
    @Provides
    ApplicationPolicy provideApplicationPolicy(final EnterpriseDeviceManager enterpriseDeviceManager) {
        return enterpriseDeviceManager.getApplicationPolicy();
    }
}
