/*
 * Keeps a wireless radio off while the PolicyParam supplied by the subclass says so.
 * setRadioDisabled records the flag and posts enforcement to the main handler.
 * handleWirelessIntentReceive also enforces the policy and shows a restriction message when it
 * switched a radio off. The subclass provides the radio access and adapter check that enforce
 * relies on.
 */
package net.quaritor.mobicontrol.featurecontrol.policies;

import android.content.Context;
import android.os.Handler;

import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Keeps a wireless radio off while its policy says so: a radio switched on against the policy is
 * switched off again and the user is told.
 */
public abstract class BaseWirelessPolicy {
    private final Context context;
    private final Logger logger;
    private final Handler mainHandler;
    private final FeatureToaster toaster;

    protected BaseWirelessPolicy(final Context context, final Logger logger, final Handler mainHandler,
                                 final FeatureToaster toaster) {
        this.context = context;
        this.logger = logger;
        this.mainHandler = mainHandler;
        this.toaster = toaster;
    }

    protected abstract boolean setWirelessRadioEnabled(boolean enable);

    protected abstract boolean isWirelessRadioEnabled();

    protected abstract PolicyParam getParam();

    protected abstract boolean isWirelessAdapterValid();

    /**
     * Sets whether the radio is kept off, and enforces it at once.
     */
    public void setRadioDisabled(final boolean disabled) {
        getParam().setRadioDisabled(disabled);
        // Enforcement is posted rather than run inline, so the radio calls run on the handler's
        // thread. The param is read again when the task runs, so if several posts are queued, the
        // latest flag applies.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                enforce(getParam());
            }
        });
    }

    protected void handleWirelessIntentReceive(final Context context, final PolicyParam param) {
        if (enforce(param)) {
            // Id 4 names Bluetooth and every other id is shown as Wi-Fi, matching the ids in
            // PolicyParam.
            toaster.showRestrictionMessage("Server policies restricts the use of feature: "
                    + (param.getId() == 4 ? "Bluetooth" : "Wi-Fi"));
        }
    }

    private boolean enforce(final PolicyParam param) {
        // All three conditions must hold. A missing adapter, an allowed radio or a radio that is
        // already off leaves the radio untouched and returns false, so no message appears.
        if (isWirelessAdapterValid() && param.isRadioDisabled() && isWirelessRadioEnabled()) {
            logger.info("[%s] radio %s is disabled by policy, switching it off", getClass().getSimpleName(), param.getId());
            // The result of the switch-off decides whether the user is told; a switch-off that
            // returns false shows nothing.
            return setWirelessRadioEnabled(false);
        }
        return false;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected Context getContext() {
        return context;
    }
}
