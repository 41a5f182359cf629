/*
 * Drives scheduled antivirus definition updates on top of BaseScheduleProcessor, which receives
 * the antivirus license activator and DefinitionStorage. On apply, the base apply runs first.
 * Then, only if the license can be activated, the license is activated when needed and a
 * definitions update is forced through DefinitionManager. The scheduled hook also calls
 * DefinitionManager.update.
 */
package net.quaritor.mobicontrol.shield.definition;

import android.content.Context;

import com.google.inject.Inject;

import java.util.concurrent.Executor;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.shield.BaseScheduleProcessor;
import net.quaritor.mobicontrol.shield.activation.LicenseActivator;
import net.quaritor.mobicontrol.shield.antivirus.Antivirus;

/**
 * Processes definition updates feature.
 */
public class DefinitionProcessor extends BaseScheduleProcessor<DefinitionStorage> {
    /**
     * Performs the actual definitions update; both the apply path and handleSchedule call it.
     */
    private final DefinitionManager definitionManager;

    @Inject
    public DefinitionProcessor(
            final Scheduler scheduler,
            final DefinitionStorage storage,
            @Antivirus final LicenseActivator antivirusLicenseActivator,
            final MessageBus bus,
            final AdminContext adminContext,
            final Context context,
            final Executor executor,
            final Logger logger,
            final DefinitionManager definitionManager) {
        super(scheduler, storage, antivirusLicenseActivator, bus, adminContext, context, executor, logger);

        this.definitionManager = definitionManager;
    }

    /**
     * Public trigger for an update outside apply; it only wraps the inherited
     * handleScheduleInternal call in begin and end debug logs.
     */
    public void requestDefinitionsUpdate() {
        getLogger().debug("[DefinitionProcessor][requestDefinitionsUpdate] - begin");

        handleScheduleInternal();

        getLogger().debug("[DefinitionProcessor][requestDefinitionsUpdate] - end");
    }

    @Override
    protected void doApply() throws FeatureProcessorException {
        getLogger().debug("[DefinitionProcessor][doApply] - begin");

        // The base apply runs before the license check, so it still happens when the license
        // cannot be activated.
        super.doApply();

        if (getLicenseActivator().canBeActivated()) {
            getLogger().debug("[DefinitionProcessor][doApply] - license is active - force updating");

            // Activation comes before the update so the update runs under an activated license;
            // both are skipped when canBeActivated is false.
            getLicenseActivator().activateLicenseIfNeeded();

            definitionManager.update();
        }

        getLogger().debug("[DefinitionProcessor][doApply] - end");
    }

    @Override
    protected void handleSchedule() {
        definitionManager.update();
    }
}
