/*
 * Replaces %battery% in any letter case with the battery level, read fresh on each call.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.BatteryException;
import net.quaritor.mobicontrol.hardware.BatteryInfo;
import net.quaritor.mobicontrol.logging.Logger;

public class BatteryStatusMacro implements MacroItem {
	/**
	 * An inline flag that makes the whole pattern after it case-insensitive.
	 */
	public static final String CASE_INSENSITIVE_REGEX = "(?i)";
	private final BatteryInfo hardwareInfo;
	private final Logger logger;

	@Inject
	public BatteryStatusMacro(final BatteryInfo hardwareInfo, final Logger logger) {
		this.hardwareInfo = hardwareInfo;
		this.logger = logger;
	}

	@Override
	public String replace(final String command) {
		String battery = "";

		// If reading the level fails, the token is still replaced, by the initial empty string.
		try {
			battery = String.valueOf(hardwareInfo.getInfo().getLevel());
		} catch (BatteryException e) {
			logger.error("Unable to retrieve battery information");
		}

		return command.replaceAll(CASE_INSENSITIVE_REGEX + "%battery%", battery);
	}
}
