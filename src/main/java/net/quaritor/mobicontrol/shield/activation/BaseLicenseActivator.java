/*
 * Decides the wanted licence type from the agent's trial mode and compares it with the type name
 * recorded under activationStateKey. Only a mismatch, including the case where nothing is
 * recorded, calls processLicense with the licence mapped to that type. The type is recorded only
 * after processLicense returns.
 */
package net.quaritor.mobicontrol.shield.activation;

import java.util.Map;

import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * Activates the licence matching the agent's mode (trial or production) once, and records the
 * activated kind under the given key. A refused licence leaves nothing recorded.
 */
public abstract class BaseLicenseActivator implements LicenseActivator {

    private final SettingsStorage settingsStorage;
    private final AgentManager agentManager;
    private final Logger logger;
    private final StorageKey activationStateKey;
    private final Map<ActivationType, String> licenses;

    protected BaseLicenseActivator(final SettingsStorage settingsStorage, final AgentManager agentManager,
                                   final Logger logger, final StorageKey activationStateKey,
                                   final Map<ActivationType, String> licenses) {
        this.settingsStorage = settingsStorage;
        this.agentManager = agentManager;
        this.logger = logger;
        this.activationStateKey = activationStateKey;
        this.licenses = licenses;
    }

    @Override
    public boolean canBeActivated() {
        return isPolicyActive();
    }

    @Override
    public synchronized void activateLicenseIfNeeded() {
        // Switching modes triggers a new activation: with TRIAL recorded and the agent out of
        // trial mode, PRODUCTION differs from TRIAL, so the production licence is processed.
        final ActivationType type = agentManager.isTrialMode() ? ActivationType.TRIAL : ActivationType.PRODUCTION;
        final String activated = settingsStorage.getValue(activationStateKey).getString(null);
        if (type.name().equals(activated)) {
            return;
        }
        logger.debug("[%s][activateLicenseIfNeeded] activating %s licence", getClass().getSimpleName(), type);
        // licenses.get returns null when the map has no entry for the type, and that null is
        // passed on as it is.
        processLicense(licenses.get(type));
        // Because this write comes after processLicense, a thrown LicenseActivationException skips
        // it, so the next call tries again.
        settingsStorage.setValue(activationStateKey, StorageValue.fromString(type.name()));
    }

    protected abstract boolean isPolicyActive();

    /**
     * Hands the licence to the component.
     *
     * @throws LicenseActivationException when the component refuses it.
     */
    protected abstract void processLicense(String license);
}
