/*
 * Enforces a boolean policy that blocks the voice dialer through the platform ApplicationPolicy
 * object. apply reads the desired value via getFeatureStorageValue, logs it and passes it to
 * setFeatureState, which turns true into disableVoiceDialer and false into enableVoiceDialer.
 * Nothing is cached in the class; the only state it holds is the injected policy object.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.application;

import android.app.enterprise.ApplicationPolicy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.feature.BooleanBaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Prohibit Voice Dialing using voice.
 */
public class DisableVoiceDialerFeature extends BooleanBaseFeature {

    /**
     * Key passed to the base class constructor together with the settings storage.
     */
    private static final String DATABASE_KEY = "DisableVoiceDialer";

    private final ApplicationPolicy applicationPolicy;

    /**
     * Constructs a new feature class.
     *
     * @param applicationPolicy SAFE API class.
     * @param settingsStorage   Storage key-value
     * @param logger            Logger to use
     */
    @Inject
    public DisableVoiceDialerFeature(final ApplicationPolicy applicationPolicy, final SettingsStorage settingsStorage, final Logger logger) {
        super(settingsStorage, DATABASE_KEY, logger);

        Assert.notNull(applicationPolicy, "applicationPolicy parameter can't be null.");
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");

        this.applicationPolicy = applicationPolicy;
    }

    @Override
    protected void apply() throws FeatureException {

        // True means the voice dialer should be blocked, false that it should be allowed again.
        final boolean desiredState = getFeatureStorageValue();
        getLogger().debug("[DFC] [%s][apply] - desired state=%s", getClass(), desiredState);

        setFeatureState(desiredState);
    }

    @Override
    protected boolean isWipeNeeded() {
        return true;
    }

    @Override
    public boolean getFeatureState() {

        // The actual policy state is not queried; always reported as set.
        return true;
    }

    @Override
    protected void setFeatureState(final boolean expectedState) {
        // The flag reads opposite to the API names: true blocks through disableVoiceDialer and
        // false lifts the block through enableVoiceDialer, and the result is not read back.
        if (expectedState) {
            applicationPolicy.disableVoiceDialer();
        } else {
            applicationPolicy.enableVoiceDialer();
        }
    }

    @Override
    public String getName() {

        return "VoiceDialer";
    }
}
