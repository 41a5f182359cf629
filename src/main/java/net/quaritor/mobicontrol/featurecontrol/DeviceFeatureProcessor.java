/*
 * Runs one command across the injected set of features when the base processor calls doApply or
 * doWipe. handleAll catches checked and runtime failures for each feature and logs them, so one
 * failing feature does not skip the rest and no error reaches the caller.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Inject;

import java.util.Set;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.feature.Feature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

/**
 * Hands the feature messages to every device feature the device's module provides: "apply" on
 * apply, "wipe" on wipe and admin rollback. A failing feature does not stop the others.
 */
public class DeviceFeatureProcessor extends BaseNotifiableFeatureProcessor {
    private static final String APPLY_COMMAND = "apply";
    private static final String WIPE_COMMAND = "wipe";

    /**
     * Filled by the Multibinder of the loaded feature-control module; for the generic module the
     * set is empty and apply and wipe do nothing.
     */
    private final Set<Feature> features;
    private final Logger logger;

    @Inject
    public DeviceFeatureProcessor(final Set<Feature> features, final AdminContext adminContext, final Logger logger) {
        super(adminContext);
        this.features = features;
        this.logger = logger;
    }

    @Override
    protected void doApply() throws FeatureProcessorException {
        handleAll(APPLY_COMMAND);
    }

    @Override
    protected void doWipe() throws FeatureProcessorException {
        handleAll(WIPE_COMMAND);
    }

    /**
     * Any exception a feature throws is caught inside this loop, so the loop finishes for every
     * feature in the set.
     */
    private void handleAll(final String command) {
        for (Feature feature : features) {
            try {
                feature.handle(command);
            } catch (FeatureException e) {
                logger.error("[DeviceFeatureProcessor] " + command + " of " + feature.getName() + " failed", e);
            } catch (RuntimeException e) {
                // Runtime exceptions are caught as well, so a feature that throws one still lets
                // the loop go on to the next feature.
                logger.error("[DeviceFeatureProcessor] " + command + " of " + feature.getName() + " failed", e);
            }
        }
    }
}
