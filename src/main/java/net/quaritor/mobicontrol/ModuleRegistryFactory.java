/*
 * Builds the application's module registry: a new ModulesRegistry reading module configuration
 * through a ModuleConfigurationReader, with a fixed set of module classes added one by one. The
 * classes are only registered here and are not created, so whatever is done with them lies with
 * ModulesRegistry. Several areas are registered in more than one flavour, for example generic,
 * enterprise, LG and Samsung variants of app management, device, feature control, Wi-Fi and
 * password policy. Every call returns a separate registry holding the same entries.
 */
package net.quaritor.mobicontrol;

import net.quaritor.mobicontrol.appcontrol.EnterpriseAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.GenericAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.LgAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.ProgramControlModule;
import net.quaritor.mobicontrol.appcontrol.SamsungAppManagerModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.ManualBlacklistModule;
import net.quaritor.mobicontrol.core.AndroidModule;
import net.quaritor.mobicontrol.device.EnterpriseDeviceModule;
import net.quaritor.mobicontrol.device.GenericDeviceModule;
import net.quaritor.mobicontrol.device.LgDeviceModule;
import net.quaritor.mobicontrol.device.SamsungDeviceModule;
import net.quaritor.mobicontrol.featurecontrol.EnterpriseFeatureControlModule;
import net.quaritor.mobicontrol.featurecontrol.GenericFeatureControlModule;
import net.quaritor.mobicontrol.featurecontrol.LgFeatureControlModule;
import net.quaritor.mobicontrol.featurecontrol.SamsungMdmV1FeatureControlModule;
import net.quaritor.mobicontrol.featurecontrol.SamsungMdmV2FeatureControlModule;
import net.quaritor.mobicontrol.featurecontrol.SamsungMdmV3FeatureControlModule;
import net.quaritor.mobicontrol.lockdown.EnterpriseLockdownModule;
import net.quaritor.mobicontrol.lockdown.GenericLockdownModule;
import net.quaritor.mobicontrol.lockdown.SamsungMdm3LockdownModule;
import net.quaritor.mobicontrol.processor.FeatureProcessorModule;
import net.quaritor.mobicontrol.dialog.DialogModule;
import net.quaritor.mobicontrol.executor.ExecutorModule;
import net.quaritor.mobicontrol.macro.MacroModule;
import net.quaritor.mobicontrol.messagebus.NotificationModule;
import net.quaritor.mobicontrol.module.ModuleConfigurationReader;
import net.quaritor.mobicontrol.module.ModulesRegistry;
import net.quaritor.mobicontrol.policy.PolicyModule;
import net.quaritor.mobicontrol.packager.PackagerModule;
import net.quaritor.mobicontrol.script.InstallerScriptCommandsModule;
import net.quaritor.mobicontrol.service.ServiceControllerModule;
import net.quaritor.mobicontrol.settings.SettingsModule;
import net.quaritor.mobicontrol.snapshot.InstallerSnapshotModule;
import net.quaritor.mobicontrol.storage.StorageModule;
import net.quaritor.mobicontrol.wifi.GenericWifiModule;
import net.quaritor.mobicontrol.wifi.LgWifiModule;
import net.quaritor.mobicontrol.wifi.SamsungWifiModule;
import net.quaritor.ssl.InstallerSslModule;
import net.quaritor.mobicontrol.auth.EnterprisePasswordPolicyModule;
import net.quaritor.mobicontrol.auth.PasswordPolicyModule;
import net.quaritor.mobicontrol.auth.SamsungPasswordPolicyModule;
import net.quaritor.mobicontrol.cert.CertificateModule;
import net.quaritor.mobicontrol.cert.MdmV3CertificateModule;
import net.quaritor.mobicontrol.email.EmailModule;
import net.quaritor.mobicontrol.shield.definition.DefinitionModule;
import net.quaritor.mobicontrol.geofence.GeofenceModule;
import net.quaritor.mobicontrol.phone.CallPolicyModule;
import net.quaritor.mobicontrol.shield.webfilter.WebfilterModule;
import net.quaritor.mobicontrol.webclips.WebClipModule;
import net.quaritor.mobicontrol.tnc.TcModule;

/**
 * Final, with a private constructor, so it is used only through its static create method.
 */
public final class ModuleRegistryFactory {

    private ModuleRegistryFactory() {
    }

    /**
     * Builds a new registry on each call, so callers do not share one instance through this
     * factory.
     */
    public static ModulesRegistry create() {

        // The configuration reader passed in here is the registry's only constructor argument.
        ModulesRegistry registry = new ModulesRegistry(new ModuleConfigurationReader());

        // Core, dialog, executor and app-manager modules open the list.
        registry.add(AndroidModule.class);
        registry.add(DialogModule.class);
        registry.add(EnterpriseAppManagerModule.class);
        registry.add(ExecutorModule.class);
        registry.add(GenericAppManagerModule.class);
        // InstallerCommunicationModule, LgCoreModule and the two Samsung core MDM modules have no
        // import, so they are resolved from this same package.
        registry.add(InstallerCommunicationModule.class);
        registry.add(InstallerScriptCommandsModule.class);
        registry.add(InstallerSnapshotModule.class);
        registry.add(LgAppManagerModule.class);
        registry.add(LgCoreModule.class);
        registry.add(MacroModule.class);
        registry.add(NotificationModule.class);
        registry.add(PolicyModule.class);
        registry.add(ProgramControlModule.class);
        registry.add(PackagerModule.class);
        // The Samsung core is added in two MDM versions, V1 and V2, next to each other.
        registry.add(SamsungCoreMdmV1Module.class);
        registry.add(SamsungCoreMdmV2Module.class);
        registry.add(SamsungAppManagerModule.class);
        registry.add(ServiceControllerModule.class);
        registry.add(SettingsModule.class);
        registry.add(InstallerSslModule.class);
        registry.add(StorageModule.class);
        // The manual blacklist module is listed with the app-control imports.
        registry.add(ManualBlacklistModule.class);
        registry.add(FeatureProcessorModule.class);
        // Lockdown comes in generic, enterprise and Samsung MDM 3 forms, with no LG variant in
        // this list.
        registry.add(GenericLockdownModule.class);
        registry.add(EnterpriseLockdownModule.class);
        registry.add(SamsungMdm3LockdownModule.class);
        // Feature control has the most variants: generic, enterprise, three Samsung MDM versions
        // and LG.
        registry.add(GenericFeatureControlModule.class);
        registry.add(EnterpriseFeatureControlModule.class);
        registry.add(SamsungMdmV1FeatureControlModule.class);
        registry.add(SamsungMdmV2FeatureControlModule.class);
        registry.add(SamsungMdmV3FeatureControlModule.class);
        registry.add(LgFeatureControlModule.class);
        // Device modules come in generic, enterprise, LG and Samsung forms.
        registry.add(GenericDeviceModule.class);
        registry.add(EnterpriseDeviceModule.class);
        registry.add(LgDeviceModule.class);
        registry.add(SamsungDeviceModule.class);
        // Password policy comes in generic, enterprise and Samsung forms; certificates follow in a
        // generic form and an MdmV3 form.
        registry.add(PasswordPolicyModule.class);
        registry.add(EnterprisePasswordPolicyModule.class);
        registry.add(SamsungPasswordPolicyModule.class);
        registry.add(CertificateModule.class);
        registry.add(MdmV3CertificateModule.class);
        // Wi-Fi comes in generic, LG and Samsung forms.
        registry.add(GenericWifiModule.class);
        registry.add(LgWifiModule.class);
        registry.add(SamsungWifiModule.class);
        // The remaining single modules cover web clips, call policy, geofencing, web filtering,
        // email, definitions and terms and conditions, which are added last.
        registry.add(WebClipModule.class);
        registry.add(CallPolicyModule.class);
        registry.add(GeofenceModule.class);
        registry.add(WebfilterModule.class);
        registry.add(EmailModule.class);
        registry.add(DefinitionModule.class);
        registry.add(TcModule.class);

        // The registry is returned as built, with no further setup in this factory.
        return registry;
    }

}
