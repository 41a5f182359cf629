/*
 * Replaces %mc% and %MC% with the app_name string resource, read on each call. Mixed-case
 * spellings stay unchanged.
 */
package net.quaritor.mobicontrol.macro;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.common.R;

class MCMacro implements MacroItem {
    private final Context context;

    @Inject
    public MCMacro(final Context context) {

        this.context = context;
    }

    public String replace(final String command) {
        final String mcMacro = context.getString(R.string.app_name);
        return command.replace("%mc%", mcMacro).replace("%MC%", mcMacro);
    }
}
