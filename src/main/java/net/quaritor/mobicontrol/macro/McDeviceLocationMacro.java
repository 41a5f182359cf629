/*
 * Replaces %mcdevlocation% and %MCDEVICELOCATION% with the stored full device location, or with an
 * empty string when none is set. The two tokens differ in spelling, not only in case.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.settings.SettingsStorage;

public class McDeviceLocationMacro implements MacroItem {
	private final SettingsStorage settings;

	@Inject
	public McDeviceLocationMacro(final SettingsStorage settings) {
		this.settings = settings;
	}

	public String replace(final String command) {
		final String devLocation = settings.getValue(Constants.FULL_DEV_LOCATION).getString("");
    	return command.replace("%mcdevlocation%", devLocation)
    			.replace("%MCDEVICELOCATION%", devLocation);
	}
}
