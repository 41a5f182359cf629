/*
 * Maps a boolean feature state onto a device preference that subclasses read and write.
 * getFeatureState and setFeatureState translate between the two through the inverted flag, so the
 * inherited feature logic works with the restriction state while subclasses deal only with the raw
 * preference.
 */
package net.quaritor.mobicontrol.feature;

import android.content.Context;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * A boolean device feature kept in a device preference (a system setting). With "inverted" the
 * restriction is on while the preference is off (e.g. "disable background data").
 */
public abstract class SettingsPreferenceBaseFeature extends BooleanBaseFeature {
    private final Context context;
    private final FeatureToaster toaster;
    /**
     * When true, the feature state is the negation of the preference; for example, preference on
     * gives state false.
     */
    private final boolean inverted;

    protected SettingsPreferenceBaseFeature(final Context context, final SettingsStorage settingsStorage,
                                            final String featureKeyName, final FeatureToaster toaster,
                                            final Logger logger, final boolean inverted) {
        super(settingsStorage, featureKeyName, logger);
        this.context = context;
        this.toaster = toaster;
        this.inverted = inverted;
    }

    protected abstract void setPreferenceEnabled(Context context, boolean enabled);

    protected abstract boolean isPreferenceEnabled(Context context);

    @Override
    public boolean getFeatureState() {
        final boolean enabled = isPreferenceEnabled(getContext());
        return inverted ? !enabled : enabled;
    }

    @Override
    protected void setFeatureState(final boolean state) throws FeatureException {
        // This is the same inversion as in the getter, so a state that is written reads back
        // unchanged. With inverted true, state true writes preference false.
        setPreferenceEnabled(getContext(), inverted ? !state : state);
    }

    @Override
    protected Context getContext() {
        return context;
    }

    protected FeatureToaster getToaster() {
        return toaster;
    }
}
