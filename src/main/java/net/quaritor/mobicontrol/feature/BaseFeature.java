package net.quaritor.mobicontrol.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import net.quaritor.mobicontrol.util.Assert;

/**
 * BaseFeature class implements common methods shared by all the features.
 * Also, every feature that extends this abstract class should be able to wipe the current state to its initial one.
 */
public abstract class BaseFeature implements Feature {

    public static final String APPLY = "apply";
    public static final String WIPE = "wipe";

    private boolean isContextReceiverUsed;

    /**
     * {@inheritDoc}
     */
    @Override
    public  void handle(String command) throws FeatureException {
        // A null command fails here before dispatch. Any string other than APPLY or WIPE, compared
        // case-sensitively, ends in IllegalStateException.
        Assert.notNull(command, "command parameter can't be null.");

        if (APPLY.equals(command)){
            applyInternal();
        } else if (WIPE.equals(command)){
            wipeInternal();
        } else{
            throw new IllegalStateException(
                    new StringBuilder()
                            .append("Unsupported feature command: '")
                            .append(command)
                            .append("'")
                            .toString()
            );
        }
    }

    /**
     * Performs main logic to enable feature.
     */
    private void applyInternal() throws FeatureException {
        apply();
    }

    /**
     * Performs main logic to wipe feature and releases the context receiver.
     */
    private void wipeInternal() throws FeatureException {
        // The wipe runs only when the subclass reports a state that differs from its initial one.
        if (isWipeNeeded()) {
            wipe();
        }

        // The receiver is released even when no wipe was needed, but it is skipped if wipe()
        // throws.
        unregisterContextReceiver();
    }

    protected abstract void apply() throws FeatureException;

    protected abstract boolean isWipeNeeded();

    protected abstract void wipe() throws FeatureException;

    protected void registerContextReceiver(String intentAction) {
        // Any null makes registration a silent no-op. The default getters return null, so nothing
        // registers unless a subclass overrides both.
        if (getContext() == null || getBroadcastReceiver() == null || intentAction == null) {
            return;
        }

        final IntentFilter filter = new IntentFilter(intentAction);
        // Media actions carry a file: Uri; a filter without that scheme never matches them.
        if (intentAction.startsWith("android.intent.action.MEDIA_")) {
            filter.addDataScheme("file");
        }
        getContext().registerReceiver(getBroadcastReceiver(), filter);

        if (!isContextReceiverUsed) {
            isContextReceiverUsed = true;
        }
    }

    protected void unregisterContextReceiver() {
        if (!isContextReceiverUsed) {
            return;
        }

        // The flag is cleared before the null checks, so a lost context still resets it and later
        // calls return early.
        isContextReceiverUsed = false;

        if (getContext() == null || getBroadcastReceiver() == null) {
            return;
        }

        getContext().unregisterReceiver(getBroadcastReceiver());
    }

    protected Context getContext() {
        return null;
    }

    protected String getToastMessage() {
        return null;
    }

    protected BroadcastReceiver getBroadcastReceiver() {
        return null;
    }
}
