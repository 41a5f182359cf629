/*
 * Activates the web filtering license by plugging web-filter specifics into BaseLicenseActivator.
 * It supplies the storage key for the activation state, a key string per activation type, whether
 * the policy is active, and how a chosen key is applied. The policy counts as active only when the
 * web filter Enabled flag is set. Applying a key hands it to SecureWebLicenseManager.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import android.content.Context;

import com.google.inject.Inject;
import com.webroot.secureweb.client.SecureWebLicenseManager;

import java.util.EnumMap;
import java.util.Map;

import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.shield.activation.ActivationType;
import net.quaritor.mobicontrol.shield.activation.BaseLicenseActivator;
import net.quaritor.mobicontrol.shield.activation.LicenseActivationException;

/**
 * Activates web filter license.
 */
public class SecureWebLicenseActivator extends BaseLicenseActivator {
    /**
     * Settings key under the Licensing section, handed to the base class for its activation state.
     */
    private static final StorageKey SECURE_WEB_LICENCE_ACTIVATION = StorageKey.forSectionAndKey(
            "Licensing",
            "SecureWebActivationState");

    // Webroot licence keys.
    private static final Map<ActivationType, String> LICENSES = new EnumMap<>(ActivationType.class);
    static {
        // The map is filled in the static initializer, so both entries exist before any instance
        // hands it to the base class.
        LICENSES.put(ActivationType.TRIAL, "TRIAL-LICENSE-KEY-PLACEHOLDER");
        LICENSES.put(ActivationType.PRODUCTION, "PRODUCTION-LICENSE-KEY-PLACEHOLDER");
    }

    private final Context context;
    private final WebfilterConfigStorage configStorage;


    @Inject
    public SecureWebLicenseActivator(
            final Context context,
            final SettingsStorage settingsStorage,
            final WebfilterConfigStorage configStorage,
            final AgentManager agentManager,
            final Logger logger) {
        super(settingsStorage, agentManager, logger, SECURE_WEB_LICENCE_ACTIVATION, LICENSES);
        this.context = context;
        this.configStorage = configStorage;
    }

    @Override
    protected boolean isPolicyActive() {
        // Reads the Enabled flag anew on each call, defaulting to false when unset.
        return configStorage.isEnabled();
    }

    @Override
    protected void processLicense(final String license) {
        // Both library failures are wrapped in LicenseActivationException; since no throws clause
        // is declared, that exception is unchecked and reaches callers such as WebfilterProcessor,
        // which converts it in doApply.
        try {
            SecureWebLicenseManager.initLicense(context, license);
        } catch (SecureWebLicenseManager.WRLicenseManagerUnexpectedError e) {
            throw new LicenseActivationException(e);
        } catch (SecureWebLicenseManager.WRLicenseManagerLicenseCheckFailure e) {
            throw new LicenseActivationException(e);
        }
    }
}
