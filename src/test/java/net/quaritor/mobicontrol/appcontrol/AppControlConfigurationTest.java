/*
 * For each vendor, MDM and signed setting, managerFor enforces an ApiConfiguration at the running
 * SDK level, restarts the graph and returns the ApplicationManager class the new injector builds.
 * The single test checks the default binding first, then runs four configurations in sequence.
 */
package net.quaritor.mobicontrol.appcontrol;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each enforced configuration restarts the program with the application manager of its kind.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlConfigurationTest {

    /**
     * The order matters: enforce, restart, then fetch the injector again, because an injector
     * fetched before rollbackAndRestart keeps the old binding.
     */
    private static Class<?> managerFor(final Vendor vendor, final Mdm mdm, final boolean signed) {
        BaseApplication.getInjector().getInstance(AgentConfigurationManager.class)
                .enforceMdm(new ApiConfiguration(vendor, mdm, Build.VERSION.SDK_INT, signed));
        BaseApplication.rollbackAndRestart();
        final Injector injector = BaseApplication.getInjector();
        return injector.getInstance(ApplicationManager.class).getClass();
    }

    @Test
    public void eachConfigurationGetsItsApplicationManager() {
        assertEquals(GenericApplicationManager.class, BaseApplication.getInjector().getInstance(ApplicationManager.class).getClass());
        assertEquals(LgMdmApplicationManager.class, managerFor(Vendor.LG, Mdm.LG_MDM1, false));
        assertEquals(MdmV1ApplicationManager.class, managerFor(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM1, false));
        // signed=true with ENTERPRISE_41 selects PlusMdmApplicationManager.
        assertEquals(PlusMdmApplicationManager.class, managerFor(Vendor.GENERIC, Mdm.ENTERPRISE_41, true));
        // Enforcing Mdm.NONE after the others brings back the generic manager, so a later
        // enforcement replaces an earlier one.
        assertEquals(GenericApplicationManager.class, managerFor(Vendor.GENERIC, Mdm.NONE, false));
    }
}
