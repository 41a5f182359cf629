/*
 * Logs a debug line and then asks the antivirus engine's DefinitionUpdater to update its
 * definitions with the injected context. It keeps no state between calls, so update can be called
 * repeatedly.
 */
package net.quaritor.mobicontrol.shield.definition;

import android.content.Context;

import com.google.inject.Inject;
import com.webroot.engine.DefinitionUpdater;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Updates the antivirus definitions through the antivirus engine.
 */
public class DefinitionManager {

    private final Context context;
    private final Logger logger;

    @Inject
    public DefinitionManager(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public void update() {
        logger.debug("[DefinitionManager][update] updating definitions");
        DefinitionUpdater.updateDefinitions(context);
    }
}
