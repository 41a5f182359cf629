/*
 * Enforces a boolean restriction on tethering that subclasses specialise. Turning it on untethers
 * the first tethered interface that matches the subclass's regexes. It also registers a receiver
 * for tether state changes, which passes each change to the subclass while the restriction stays
 * on. Turning it off hands re-enabling to the subclass, unless the device-wide DisableAllTethering
 * setting is true, and unregisters the receiver. setFeatureState writes the
 * featureRestrictionState flag, the receiver and getFeatureState read it, and wipe clears it.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.tethering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.quaritor.mobicontrol.feature.BooleanBaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Base class for tethering control features.
 */
@SuppressWarnings({"checkstyle:MagicNumber", "PMD.LongVariable", "deprecation"})
public abstract class BaseTetheringControlFeature extends BooleanBaseFeature {

    // key under "device" section represent api restriction to disable all tethering
    private static final String DISABLE_ALL_TETHERING = "DisableAllTethering";
    // Section and key together address the device-wide switch read by
    // isDisableAllTetheringFeatureActive; while that switch is true, lifting this feature's
    // restriction does not re-enable tethering.
    private static final String DEVICE_FEATURE_SECTION = "DeviceFeature";

    private final SettingsStorage settingsStorage;
    // True while the restriction is applied; setFeatureState is the only place that sets it true,
    // and wipe clears it before the base wipe runs.
    private boolean featureRestrictionState;
    private final Context context;
    private final ConnectivityManager connectivityManager;

    protected BaseTetheringControlFeature(final Context context, final SettingsStorage settingsStorage,
                                          final String featureKeyName, final ConnectivityManager connectivityManager,
                                          final Logger logger) {
        super(settingsStorage, featureKeyName, false, logger);
        this.settingsStorage = settingsStorage;
        this.context = context;

        // Checked here because the receiver, setFeatureState and removeTether all call the
        // connectivity manager without their own null test.
        Assert.notNull(connectivityManager, "connectivityManager parameter can't be null.");
        this.connectivityManager = connectivityManager;
    }

    @Override
    protected Context getContext() {
        return this.context;
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // android.net.conn.TETHER_STATE_CHANGED
            if (!getFeatureState() || !getConnectivityManager().isTetheringSupported()) {
                return;
            }

            getLogger().debug("[%s] @broadcastReceiver, {intent=%s}", getClass().getSimpleName(), intent);
            try {
                handleConflictIntentReceived(context, intent);
            } catch (final FeatureException exp) {
                getLogger().error("Feature exception occurred during the call", exp);
            }
        }
    };


    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    @Override
    public boolean getFeatureState() {
        return this.featureRestrictionState;
    }

    @Override
    protected void wipe() throws FeatureException {
        this.featureRestrictionState = false;
        super.wipe();
    }

    @Override
    protected void setFeatureState(final boolean expectedState) throws FeatureException {
        // Tethering is disabled before the new flag is stored, so handleInternalDisable still sees
        // the previous state through getFeatureState.
        if (expectedState) {
            if (getConnectivityManager().isTetheringSupported()) {
                handleInternalDisable();
            } else {
                getLogger().warn("[%s] Tethering not supported on device", getClass().getSimpleName());
            }
        }

        this.featureRestrictionState = expectedState;

        // Example: turning the restriction off with tethering supported and DisableAllTethering
        // false calls handleInternalEnable; with DisableAllTethering true, tethering is left as it
        // is.
        if (!expectedState && getConnectivityManager().isTetheringSupported()
                && !isDisableAllTetheringFeatureActive(this.settingsStorage)) {
            handleInternalEnable();
        }

        // The receiver follows the stored flag, so it is registered whenever the restriction is
        // on, even on a device without tethering support.
        if (getFeatureState()) {
            registerContextReceiver("android.net.conn.TETHER_STATE_CHANGED");
        } else {
            unregisterContextReceiver();
        }
    }

    public void setFeatureStateWrapper(final boolean expectedState) throws FeatureException {
        setFeatureState(expectedState);
    }

    // Scans interfaces in order and returns the first whose whole name matches any regex, since
    // String.matches needs a full match; returns null when none match. Example: ifaces
    // {"wlan0","rndis0"} with regexes {"rndis\\d"} gives "rndis0", while the regex "rndis" alone
    // would match neither.
    public static String findIface(final String[] ifaces, final String[] regexes) {
        for (final String iface : ifaces) {
            for (final String regex : regexes) {
                if (iface.matches(regex)) {
                    return iface;
                }
            }
        }
        return null;
    }

    // Untethers at most one interface, the first match from findIface; a null or empty regex array
    // does nothing.
    protected void removeTether(final String[] ifRegexs) {
        if (ifRegexs == null || ifRegexs.length <= 0) {
            return;
        }

        String[] tethered = getConnectivityManager().getTetheredIfaces();
        String iface = findIface(tethered, ifRegexs);

        if ((iface != null) && (iface.length() > 0)) {
            getConnectivityManager().untether(iface);
        }
    }

    protected ConnectivityManager getConnectivityManager() {
        return this.connectivityManager;
    }

    private static boolean isDisableAllTetheringFeatureActive(final SettingsStorage settingsStorage) {
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        // Reads the DeviceFeature/DisableAllTethering boolean, with false passed to getBoolean as
        // the default.
        return settingsStorage.getValue(new StorageKey(DEVICE_FEATURE_SECTION, DISABLE_ALL_TETHERING)).getBoolean(false);
    }

    protected void handleInternalDisable() throws FeatureException {
        removeTether(getInterfaceTetherRegexs());
        getLogger().debug("[%s] Removed tether interface {%s}", getClass().getSimpleName(), getInterfaceTetherRegexs());
    }

    // Subclass hooks: the regexes pick which interfaces handleInternalDisable untethers,
    // handleConflictIntentReceived reacts to tether changes while the restriction is on, and
    // handleInternalEnable undoes the restriction.
    protected abstract boolean isInterfaceCurrentlyTethered();

    protected abstract boolean isInterfaceTetherable();

    protected abstract String[] getInterfaceTetherRegexs();

    protected abstract void handleConflictIntentReceived(final Context context,
                                                         final Intent intent) throws FeatureException;

    protected abstract void handleInternalEnable();
}
