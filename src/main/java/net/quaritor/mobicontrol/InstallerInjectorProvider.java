/*
 * Supplies the installer's injector setup to AbstractInjectorProvider, which calls these factory
 * hooks. Remote-control lookups always resolve to an empty NullModule. The module registry comes
 * from ModuleRegistryFactory. The management module list gets InstallerModule appended, carrying
 * the context, the handler and a version built from InstallerVersion.
 */
package net.quaritor.mobicontrol;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import net.quaritor.Version;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.appcontrol.EnterpriseAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.GenericAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.LgAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.SamsungAppManagerModule;
import net.quaritor.mobicontrol.module.AbstractInjectorProvider;
import net.quaritor.mobicontrol.module.AggregateModule;
import net.quaritor.mobicontrol.module.ModulesRegistry;
import net.quaritor.mobicontrol.module.NullModule;
import net.quaritor.mobicontrol.remotecontrol.RcMatchers;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;

public class InstallerInjectorProvider extends AbstractInjectorProvider {

    /**
     * Held only so it can be handed to InstallerModule, which binds it as the injector-wide
     * Handler.
     */
    private Handler handler;

    public InstallerInjectorProvider(final Context context, final Handler handler) {
        // Gives the base class the log file name and log tag used for this process.
        super(context, "installer.log", "soti-installer");
        this.handler = handler;
    }

    @Override
    protected RcModuleFactory createRcModuleFactory() {
        RcModuleFactory rcModuleFactory = new RcModuleFactory();
        // RcMatchers.any() matches every device, so remote control always resolves to NullModule
        // and the installer gets no real remote-control bindings.
        rcModuleFactory.addModule(RcMatchers.any(), new NullModule());
        return rcModuleFactory;
    }

    @Override
    protected ModulesRegistry createModulesRegistry() {
        return ModuleRegistryFactory.create();
    }

    @Override
    protected List<com.google.inject.Module> createManagementModules(AgentConfigurationManager supportedApiManager) {
        // Appends to the list the base class returns, so that list must be mutable.
        // InstallerModule comes after the base modules.
        List<com.google.inject.Module> modules = super.createManagementModules(supportedApiManager);
        // Version takes the build number first, then major and minor, which is not the order the
        // constants are declared in.
        Version version = new Version(InstallerVersion.INSTALLER_BUILD_NUMBER, InstallerVersion.INSTALLER_MAJOR_VERSION,
                InstallerVersion.INSTALLER_MINOR_VERSION);
        modules.add(new InstallerModule(getContext(), handler, version));
        return modules;
    }

    private AggregateModule createMdmModule(ApiConfiguration apiConfiguration) {
        AggregateModule module = new AggregateModule();

        switch (apiConfiguration.getMdm()) {
            case LG_MDM1:
				module.addModule(new LgAppManagerModule());
                module.addModule(new LgCoreModule());
                break;

            case SAMSUNG_MDM1:
            case SAMSUNG_MDM2:
            case SAMSUNG_MDM21:
            case SAMSUNG_MDM3:
                module.addModule(new SamsungCoreMdmV1Module(getContext()));
                module.addModule(new SamsungAppManagerModule());
                break;
            case ENTERPRISE_22:
            case ENTERPRISE_23:
            case ENTERPRISE_30:
            case ENTERPRISE_40:
                module.addModule(new EnterpriseAppManagerModule());
                break;

            default:
                module.addModule(new GenericAppManagerModule());
                break;
        }

        return module;
    }

}
