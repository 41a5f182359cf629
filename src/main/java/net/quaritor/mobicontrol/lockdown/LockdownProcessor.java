/*
 * Applies or removes lockdown in response to feature messages and service-startup messages.
 * doApply reloads the lockdown profiles from storage, switches the manager to the general profile,
 * and starts or stops speed detection according to the stored flag. doWipe and rollback stop
 * detection first and then end lockdown. receive dispatches on the message's action, or on its
 * destination, and wraps the checked exceptions from that work in MessageListenerException.
 */
package net.quaritor.mobicontrol.lockdown;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.BaseAdminRunnable;
import net.quaritor.mobicontrol.agent.AgentFeature;
import net.quaritor.mobicontrol.lockdown.speed.SpeedLbsProvider;
import net.quaritor.mobicontrol.lockdown.speed.SpeedLbsProviderClient;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.processor.BaseAdminFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

/**
 * The startup destination is recognised in receiveInternal by its destination, not by its action.
 */
@SubscribeTo(destinations = { "net.quaritor.mobicontrol.feature", "net.quaritor.mobicontrol.service.startup" })
public class LockdownProcessor extends BaseAdminFeatureProcessor {
    private final LockdownStorage lockdownStorage;
    private final Logger logger;
    private final LockdownManager manager;
    private final SpeedLbsProviderClient client;
    private final SpeedLbsProvider provider;
    private final AdminContext adminContext;

    @Inject
    public LockdownProcessor(final LockdownStorage lockdownStorage, final Logger logger,
                             final LockdownManager manager, final SpeedLbsProviderClient client, final SpeedLbsProvider provider,
                             final AdminContext adminContext) {
        super(adminContext);
        this.lockdownStorage = lockdownStorage;
        this.logger = logger;
        this.manager = manager;
        this.client = client;
        this.provider = provider;
        this.adminContext = adminContext;
    }

    @Override
    public void doApply() throws FeatureProcessorException {
        try {
            // Nothing happens unless the kiosk section has entries and its Enabled flag is true.
            // If either fails, speed detection is left as it was.
            if (lockdownStorage.isKioskSectionExists() && lockdownStorage.isLockdownEnabled()) {
                // Profiles are rebuilt from the current settings before switching, so
                // switchProfile never gets profiles cached from an older configuration.
                lockdownStorage.loadLockdownProfiles();
                // Lockdown always starts on the general profile; the speed profile is not selected
                // here.
                manager.switchProfile(lockdownStorage.getLockdownGeneralProfile());

                // process speed lockdown profile
                if (lockdownStorage.isSpeedLockdownEnabled()) {
                    startDetection();
                } else {
                    stopDetection();
                }
            }
        } catch (final LockDownException e) {
            // The failure is re-thrown as a FeatureProcessorException tagged with the LOCKDOWN
            // feature, keeping the original as its cause.
            throw new FeatureProcessorException(AgentFeature.LOCKDOWN, "start lockdown failed", e);
        }
    }

    @Override
    public void doWipe() throws FeatureProcessorException {
        try {
            // Detection is stopped before the manager ends lockdown.
            stopDetection();
            manager.stopLockdown();
        } catch (final LockDownException e) {
            throw new FeatureProcessorException(AgentFeature.LOCKDOWN, "removing lockdown failed", e);
        }
    }

    private void startDetection() {
        provider.start(client);
    }

    private void stopDetection() {
        provider.stop();
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        // The base class handles the message first; then receiveInternal does the
        // lockdown-specific dispatch.
        super.receive(message);
        try {
            receiveInternal(message);
        } catch (final FeatureProcessorException e) {
            throw new MessageListenerException(e);
        } catch (final LockDownException e) {
            throw new MessageListenerException(e);
        }
    }

    private void receiveInternal(final Message message) throws FeatureProcessorException, LockDownException {
        // Action checks take priority: "rollback" wins over "apply", and the startup branch runs
        // only when the message carries neither action.
        if ("rollback".equals(message.getAction())) {
            disableLockdown();
        } else if ("apply".equals(message.getAction())) {
            apply();
        } else if ("net.quaritor.mobicontrol.service.startup".equals(message.getDestination())) {
            logger.debug("Check whether Lockdown Enabled ... ");
            // On service startup, lockdown is applied again only if the manager reports it as
            // enabled.
            if (manager.isLockdownEnabled()) {
                // Calls the inherited apply(), not doApply directly.
                apply();
            }
        }
    }

    private void disableLockdown() throws LockDownException {
        // Detection stops on the caller's thread before the rollback is handed to the admin
        // context.
        stopDetection();

        // The rollback runs as a named BaseAdminRunnable through adminContext.execute; its
        // LockDownException reaches this method's throws clause.
        adminContext.execute(new BaseAdminRunnable<LockDownException>("disableLockdown") {
            @Override
            public void run() throws LockDownException {
                manager.rollbackLockdownPolicy(false);
            }
        });
    }
}
