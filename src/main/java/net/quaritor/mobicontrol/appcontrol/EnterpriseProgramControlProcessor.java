/*
 * Chooses between the injected blacklist and whitelist processors from the mode in the settings.
 * The chosen apply or wipe runs on a private single-thread executor, so doApply and doWipe return
 * before the work is done. With one thread, tasks run one at a time in the order they were
 * submitted, so a wipe submitted after an apply starts only once that apply has finished. A
 * FeatureProcessorException inside a task is logged, not rethrown.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

public class EnterpriseProgramControlProcessor extends BaseNotifiableFeatureProcessor {
    private final FeatureProcessor blacklistProcessor;
    private final FeatureProcessor whitelistProcessor;
    private final Logger logger;
    private final ProgramControlSettings settings;
    /**
     * Created in the constructor. Its single thread runs every apply and wipe task of this
     * instance in turn.
     */
    private final ExecutorService executor;

    @Inject
    public EnterpriseProgramControlProcessor(final ProgramControlSettings settings,
                                             @Blacklist final FeatureProcessor blacklistProcessor,
                                             @Whitelist final FeatureProcessor whitelistProcessor,
                                             final Logger logger,
                                             final AdminContext adminContext) {
        super(adminContext);

        this.blacklistProcessor = blacklistProcessor;
        this.whitelistProcessor = whitelistProcessor;
        this.logger = logger;
        this.settings = settings;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void doApply() {
        // The mode is read on the caller's thread when doApply is called, not when the task later
        // runs.
        ProgramControlMode mode = settings.getMode();

        logger.info("[EnterpriseProgramControlProcessor][doApply] Applying program control mode=%s", mode);

        try {
            switch (mode) {
                case Blacklist:
                    applyBlackList();
                    break;

                case Whitelist:
                    applyWhitelist();
                    break;

                // None does nothing at all: it leaves in place whatever an earlier apply set and
                // does not wipe it.
                case None:
                    break;

                default:
                    // This IllegalStateException is not caught by the catch below, so it reaches
                    // the caller.
                    throw new IllegalStateException(
                            "[EnterpriseProgramControlProcessor][doApply] Invalid black/white list mode: " + mode);
            }
        } catch (FeatureProcessorException e) {
            // Catches only exceptions thrown while the task is submitted; failures inside the task
            // are logged by the task itself.
            logger.error("[EnterpriseProgramControlProcessor][doApply] Failed to apply program control policy",
                    e);
        }
    }

    private void applyWhitelist() throws FeatureProcessorException {
        // submit returns at once and the returned Future is not kept. An unchecked exception from
        // apply is held in that Future, so it never reaches this log.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    whitelistProcessor.apply();
                    logger.debug("[EnterpriseProgramControlProcessor][run] Whitelist applied");
                } catch (FeatureProcessorException e) {
                    logger.error("[EnterpriseProgramControlProcessor][run] Failed to apply whitelist", e);
                }
            }
        });
    }

    private void applyBlackList() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    blacklistProcessor.apply();
                    logger.debug("[EnterpriseProgramControlProcessor][run] Blacklist applied");
                } catch (FeatureProcessorException e) {
                    logger.error("[EnterpriseProgramControlProcessor][run] Failed to apply blacklist", e);
                }
            }
        });
    }

    @Override
    public void doWipe() {
        logger.info("[EnterpriseProgramControlProcessor][doWipe] Starting wiping");

        ProgramControlMode mode = settings.getMode();

        try {
            // Every mode other than Blacklist, None included, goes to the whitelist processor's
            // wipe.
            if (mode == ProgramControlMode.Blacklist) {
                wipeBlacklist();
            } else {
                wipeWhitelist();
            }
        } catch (FeatureProcessorException e) {
            logger.error("[EnterpriseProgramControlProcessor][doApply] Failed to apply program control policy",
                    e);
        }
    }

    private void wipeWhitelist() throws FeatureProcessorException {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    whitelistProcessor.wipe();
                    logger.debug("[EnterpriseProgramControlProcessor][run] Whitelist wiped");
                } catch (FeatureProcessorException e) {
                    logger.error("[EnterpriseProgramControlProcessor][run] Failed to wipe whitelist", e);
                }
            }
        });
    }

    private void wipeBlacklist() throws FeatureProcessorException {
        // Runs only after any task already queued on the same executor has finished.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    blacklistProcessor.wipe();
                    logger.debug("[EnterpriseProgramControlProcessor][run] Blacklist wiped");
                } catch (FeatureProcessorException e) {
                    logger.error("[EnterpriseProgramControlProcessor][run] Failed to wipe blacklist", e);
                }
            }
        });

    }
}
