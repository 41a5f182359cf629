/*
 * Ties the shared activation logic to the antivirus engine. The policy counts as on when the
 * Shield.DefSched setting yields a string, and the activated type is recorded under
 * Licensing.AntivirusActivationState. The licence map given to the base class is empty, so
 * processLicense is always called with null, and LicenseManager.activate receives that null.
 */
package net.quaritor.mobicontrol.shield.antivirus;

import android.content.Context;

import com.google.inject.Inject;
import com.webroot.engine.LicenseManager;

import java.util.EnumMap;

import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.shield.activation.ActivationType;
import net.quaritor.mobicontrol.shield.activation.BaseLicenseActivator;
import net.quaritor.mobicontrol.shield.activation.LicenseActivationException;

/**
 * Activates the antivirus engine licence while a shield definitions schedule is configured. No
 * licence key is held in the agent: the engine decides.
 */
public class AntivirusLicenseActivator extends BaseLicenseActivator {
    private static final StorageKey ANTIVIRUS_LICENCE_ACTIVATION = StorageKey.forSectionAndKey(
            "Licensing", "AntivirusActivationState");
    private static final StorageKey DEFINITIONS_SCHEDULE = StorageKey.forSectionAndKey("Shield", "DefSched");

    private final Context context;
    /**
     * Kept here as well because the base class's storage field is private.
     */
    private final SettingsStorage settingsStorage;

    @Inject
    public AntivirusLicenseActivator(final Context context, final SettingsStorage settingsStorage,
                                     final AgentManager agentManager, final Logger logger) {
        super(settingsStorage, agentManager, logger, ANTIVIRUS_LICENCE_ACTIVATION,
                new EnumMap<ActivationType, String>(ActivationType.class));
        this.context = context;
        this.settingsStorage = settingsStorage;
    }

    @Override
    protected boolean isPolicyActive() {
        // The policy counts as on whenever reading the schedule with a null default yields
        // something other than null.
        return settingsStorage.getValue(DEFINITIONS_SCHEDULE).getString(null) != null;
    }

    @Override
    protected void processLicense(final String license) {
        try {
            LicenseManager.activate(context, license);
        } catch (LicenseManager.LicenseException e) {
            // Turning the engine's exception into LicenseActivationException lets the base class
            // skip recording the state, so activation is retried later.
            throw new LicenseActivationException(e);
        }
    }
}
