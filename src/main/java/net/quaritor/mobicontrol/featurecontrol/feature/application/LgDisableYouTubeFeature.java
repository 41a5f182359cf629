/*
 * Blocks launching the YouTube package through the shared ApplicationManager. setFeatureState
 * chooses disableApplicationLaunch for true and enableApplicationLaunch for false. getFeatureState
 * recomputes the state on each call from isApplicationEnabled, so the class keeps no state beyond
 * the injected manager.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.application;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.AbstractMap;
import java.util.Map;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.feature.BooleanBaseFeature;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Disable YouTube on LG API.
 */
@Singleton
public class LgDisableYouTubeFeature extends BooleanBaseFeature {

    /**
     * Used as the storage key in the base class; the value is returned by getName as the display
     * name.
     */
    private static final Map.Entry<String, String> FEATURE = new AbstractMap.SimpleEntry<>("DisableYoutube",
            "{Disable Policy - YouTube}");

    private static final String COM_GOOGLE_ANDROID_YOUTUBE = "com.google.android.youtube";

    private final ApplicationManager applicationManager;

    /**
     * Constructor.
     *
     * @param applicationManager   Reference instance of application API manager.
     * @param settingsStorage The settings storage.
     * @param logger         The logger to use.
     */
    @Inject
    public LgDisableYouTubeFeature(final ApplicationManager applicationManager,
                                   final SettingsStorage settingsStorage,
                                   final Logger logger) {
        super(settingsStorage, FEATURE.getKey(), logger);

        Assert.notNull(applicationManager, "applicationManager parameter can't be null.");

        this.applicationManager = applicationManager;
    }

    @Override
    public boolean getFeatureState() {
        // Negated because the feature means blocked: isApplicationEnabled returning false yields
        // true.
        return !applicationManager.isApplicationEnabled(COM_GOOGLE_ANDROID_YOUTUBE);
    }

    @Override
    public void setFeatureState(final boolean expectedState) {
        if (expectedState) {
            // Neither branch checks the result, so a later getFeatureState call is the only way to
            // see whether the change took effect.
            applicationManager.disableApplicationLaunch(COM_GOOGLE_ANDROID_YOUTUBE);
        } else {
            applicationManager.enableApplicationLaunch(COM_GOOGLE_ANDROID_YOUTUBE);
        }
    }

    @Override
    public String getName() {
        return FEATURE.getValue();
    }
}
