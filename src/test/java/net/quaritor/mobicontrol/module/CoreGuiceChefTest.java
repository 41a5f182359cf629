/*
 * Checks which Guice modules GuiceChef picks for an ApiConfiguration. modulesFor builds a recipe
 * from the full module registry at API level 18 and collects the classes of the created modules.
 * assertAppControl then requires exactly the expected one of four app-control modules, plus
 * AndroidModule. The last two tests use small hand-built registries with local modules sharing the
 * id "app-control". Two candidates for a Samsung MDM1 configuration make findRecipeFor throw
 * IllegalStateException, while adding a module that names both vendor and MDM makes it the only
 * one chosen.
 */
package net.quaritor.mobicontrol.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.LgCoreModule;
import net.quaritor.mobicontrol.ModuleRegistryFactory;
import net.quaritor.mobicontrol.SamsungCoreMdmV1Module;
import net.quaritor.mobicontrol.SamsungCoreMdmV2Module;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.appcontrol.EnterpriseAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.GenericAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.LgAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.SamsungAppManagerModule;
import net.quaritor.mobicontrol.core.AndroidModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreGuiceChefTest {

    /**
     * The four alternative app-control modules; each configuration tested should get exactly one
     * of them.
     */
    private static final Class<?>[] APP_CONTROL = {GenericAppManagerModule.class, EnterpriseAppManagerModule.class,
            SamsungAppManagerModule.class, LgAppManagerModule.class};

    /**
     * A new chef is made from the full registry on each call, and the classes are returned in the
     * order createModules produced them.
     */
    private static List<Class<?>> modulesFor(Vendor vendor, Mdm mdm, boolean signed) {
        GuiceChef chef = GuiceChef.from(ModuleRegistryFactory.create().getRegistry());
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Module module : chef.findRecipeFor(new ApiConfiguration(vendor, mdm, 18, signed))
                .createModules(RuntimeEnvironment.getApplication())) {
            classes.add(module.getClass());
        }
        return classes;
    }

    private static void assertAppControl(Class<?> expected, List<Class<?>> modules) {
        for (Class<?> appControl : APP_CONTROL) {
            // For each candidate, its presence must equal whether it is the expected one; the
            // message names the module that failed.
            assertEquals(appControl.getSimpleName(), appControl == expected, modules.contains(appControl));
        }
        // AndroidModule is required in every recipe checked here.
        assertTrue(modules.contains(AndroidModule.class));
    }

    @Test
    public void genericUnsignedGetsGenericModules() {
        List<Class<?>> modules = modulesFor(Vendor.GENERIC, Mdm.NONE, false);
        assertAppControl(GenericAppManagerModule.class, modules);
        assertEquals(false, modules.contains(SamsungCoreMdmV1Module.class));
        assertEquals(false, modules.contains(LgCoreModule.class));
    }

    @Test
    public void signedGenericGetsEnterpriseModules() {
        // Signed generic with ENTERPRISE_40 selects the enterprise app manager instead of the
        // generic one.
        assertAppControl(EnterpriseAppManagerModule.class, modulesFor(Vendor.GENERIC, Mdm.ENTERPRISE_40, true));
    }

    @Test
    public void samsungGetsSamsungModules() {
        List<Class<?>> mdm1 = modulesFor(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM1, true);
        assertAppControl(SamsungAppManagerModule.class, mdm1);
        assertTrue(mdm1.contains(SamsungCoreMdmV1Module.class));
        // MDM1 gets the V1 core module only, and MDM3 below gets V2.
        assertEquals(false, mdm1.contains(SamsungCoreMdmV2Module.class));
        assertTrue(modulesFor(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM3, true).contains(SamsungCoreMdmV2Module.class));
    }

    @Test
    public void lgGetsLgModules() {
        List<Class<?>> modules = modulesFor(Vendor.LG, Mdm.LG_MDM1, true);
        assertAppControl(LgAppManagerModule.class, modules);
        assertTrue(modules.contains(LgCoreModule.class));
    }

    @Test(expected = IllegalStateException.class)
    public void equallyConstrainedModulesOfOneIdAreRefused() {
        // This registry holds only the modules added below, not the full set from
        // ModuleRegistryFactory.
        ModulesRegistry registry = new ModulesRegistry(new ModuleConfigurationReader());
        registry.add(SamsungAppManagerModule.class);
        // Paired with SamsungAppManagerModule for a Samsung MDM1 configuration, this test expects
        // findRecipeFor to throw IllegalStateException.
        registry.add(OtherSamsungAppControl.class);
        GuiceChef.from(registry.getRegistry()).findRecipeFor(new ApiConfiguration(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM1, 18, false));
    }

    @Test
    public void moreSpecificModuleWinsOverAnEarlierTie() {
        ModulesRegistry registry = new ModulesRegistry(new ModuleConfigurationReader());
        registry.add(SamsungAppManagerModule.class);
        registry.add(OtherSamsungAppControl.class);
        // Adding a module constrained by both vendor and MDM settles the choice among the three.
        registry.add(SamsungMdm1AppControl.class);
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Module module : GuiceChef.from(registry.getRegistry())
                .findRecipeFor(new ApiConfiguration(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM1, 18, false))
                .createModules(RuntimeEnvironment.getApplication())) {
            classes.add(module.getClass());
        }
        // The recipe is exactly this one module, so the other "app-control" candidates are
        // dropped, and no AndroidModule appears because this registry lacks it.
        assertEquals(Collections.<Class<?>>singletonList(SamsungMdm1AppControl.class), classes);
    }

    /**
     * Matches only Samsung with MDM1. configure binds nothing, so only selection is being tested.
     */
    @Id("app-control")
    @CompatibleVendor(Vendor.SAMSUNG)
    @CompatibleMdm(Mdm.SAMSUNG_MDM1)
    static class SamsungMdm1AppControl extends AbstractModule {
        @Override
        protected void configure() {
        }
    }

    /**
     * Declares two vendors and no MDM constraint.
     */
    @Id("app-control")
    @CompatibleVendor({Vendor.SAMSUNG, Vendor.LG})
    static class OtherSamsungAppControl extends AbstractModule {
        @Override
        protected void configure() {
        }
    }
}
