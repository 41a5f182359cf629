package net.quaritor.mobicontrol;

import net.quaritor.mobicontrol.appcontrol.EnterpriseAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.GenericAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.LgAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.SamsungAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.ManualBlacklistModule;
import net.quaritor.mobicontrol.core.AndroidModule;
import net.quaritor.mobicontrol.dialog.DialogModule;
import net.quaritor.mobicontrol.executor.ExecutorModule;
import net.quaritor.mobicontrol.macro.MacroModule;
import net.quaritor.mobicontrol.messagebus.NotificationModule;
import net.quaritor.mobicontrol.module.ModuleConfigurationReader;
import net.quaritor.mobicontrol.module.ModulesRegistry;
import net.quaritor.mobicontrol.script.InstallerScriptCommandsModule;
import net.quaritor.mobicontrol.service.ServiceControllerModule;
import net.quaritor.mobicontrol.settings.SettingsModule;
import net.quaritor.mobicontrol.snapshot.InstallerSnapshotModule;
import net.quaritor.mobicontrol.storage.StorageModule;
import net.quaritor.ssl.InstallerSslModule;

/**
 * Static factory only; the private constructor blocks instances.
 */
public final class ModuleRegistryFactory {

    private ModuleRegistryFactory() {
    }

    /**
     * Builds a new registry on every call. Every module class, including vendor-specific ones, is
     * added with no device or vendor check here, each once.
     */
    public static ModulesRegistry create() {

        ModulesRegistry registry = new ModulesRegistry(new ModuleConfigurationReader());

        registry.add(AndroidModule.class);
        registry.add(DialogModule.class);
        registry.add(EnterpriseAppManagerModule.class);
        registry.add(ExecutorModule.class);
        registry.add(GenericAppManagerModule.class);
        registry.add(InstallerCommunicationModule.class);
        registry.add(InstallerScriptCommandsModule.class);
        registry.add(InstallerSnapshotModule.class);
        registry.add(LgAppManagerModule.class);
        registry.add(LgCoreModule.class);
        registry.add(MacroModule.class);
        registry.add(NotificationModule.class);
        registry.add(SamsungCoreMdmV1Module.class);
        registry.add(SamsungCoreMdmV2Module.class);
        registry.add(SamsungAppManagerModule.class);
        registry.add(ServiceControllerModule.class);
        registry.add(SettingsModule.class);
        registry.add(InstallerSslModule.class);
        registry.add(StorageModule.class);
        registry.add(ManualBlacklistModule.class);

        return registry;
    }

}
