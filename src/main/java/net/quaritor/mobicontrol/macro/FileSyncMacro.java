/*
 * Replaces only the uppercase %FILESYNC% token with a localized string resource. Other letter
 * cases are left as they are.
 */
package net.quaritor.mobicontrol.macro;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.common.R;

public class FileSyncMacro implements MacroItem {
	private final Context context;

	@Inject
	public FileSyncMacro(final Context context) {
		this.context = context;
	}

	public String replace(final String command) {
		final String fileSync = context.getString(R.string.str_eventlog_filesync);
		return command.replace("%FILESYNC%", fileSync);
	}
}
