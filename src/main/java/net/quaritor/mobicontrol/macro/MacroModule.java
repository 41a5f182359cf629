/*
 * Guice module that puts every macro implementation into one map qualified with @MacroItems and
 * keyed by class name. It binds MacroReplacer as a singleton that receives that map. getMapBinder
 * and configureMacroItems are protected and can be overridden by a subclass. configure calls them
 * before binding the replacer.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.datacollection.custom.CustomDataMacroItem;
import net.quaritor.mobicontrol.module.Id;

@Id("macro")
public class MacroModule extends AbstractModule {

	@Override
	protected void configure() {
		// Keys are class names, so registering the same class twice creates a duplicate key.
		// MapBinder rejects that when the injector is created unless duplicates are permitted.
		configureMacroItems(getMapBinder());

		bind(MacroReplacer.class).in(Singleton.class);
	}

	protected MapBinder<String, MacroItem> getMapBinder() {
		return MapBinder.newMapBinder(binder(), String.class, MacroItem.class, MacroItems.class);
	}

	/**
	 * The map iterates in this binding order, and MacroReplacer applies the macros in that order.
	 * Moving an entry changes which macros see another macro's inserted text. The list holds 23
	 * macros, including CustomDataMacroItem from the data collection package.
	 */
	protected void configureMacroItems(final MapBinder<String, MacroItem> mapBinder) {
		mapBinder.addBinding(McDeviceNameMacro.class.getName()).to(McDeviceNameMacro.class);
		mapBinder.addBinding(McDeviceLocationMacro.class.getName()).to(McDeviceLocationMacro.class);
		mapBinder.addBinding(ImeiMacro.class.getName()).to(ImeiMacro.class);
		mapBinder.addBinding(IpAddressMacro.class.getName()).to(IpAddressMacro.class);
		mapBinder.addBinding(MacAddressMacro.class.getName()).to(MacAddressMacro.class);
		mapBinder.addBinding(McSiteNameMacro.class.getName()).to(McSiteNameMacro.class);
		mapBinder.addBinding(SdCardMacro.class.getName()).to(SdCardMacro.class);
		mapBinder.addBinding(SerialNumMacro.class.getName()).to(SerialNumMacro.class);
		mapBinder.addBinding(SsidMacro.class.getName()).to(SsidMacro.class);
		mapBinder.addBinding(TmpMacro.class.getName()).to(TmpMacro.class);
		mapBinder.addBinding(UserNameMacro.class.getName()).to(UserNameMacro.class);
		mapBinder.addBinding(FileSyncMacro.class.getName()).to(FileSyncMacro.class);
		mapBinder.addBinding(PackageFolderMacro.class.getName()).to(PackageFolderMacro.class);
		mapBinder.addBinding(AppDataFolderMacro.class.getName()).to(AppDataFolderMacro.class);
		mapBinder.addBinding(LogsFolderMacro.class.getName()).to(LogsFolderMacro.class);
		mapBinder.addBinding(KioskFolderMacro.class.getName()).to(KioskFolderMacro.class);
		mapBinder.addBinding(SharedDataFolderMacro.class.getName()).to(SharedDataFolderMacro.class);
		mapBinder.addBinding(MCMacro.class.getName()).to(MCMacro.class);
		mapBinder.addBinding(DsListMacro.class.getName()).to(DsListMacro.class);
		mapBinder.addBinding(RssiMacro.class.getName()).to(RssiMacro.class);
		mapBinder.addBinding(CustomDataMacroItem.class.getName()).to(CustomDataMacroItem.class);
		mapBinder.addBinding(CustomAttributeMacroItem.class.getName()).to(CustomAttributeMacroItem.class);
		mapBinder.addBinding(BatteryStatusMacro.class.getName()).to(BatteryStatusMacro.class);
	}

}
