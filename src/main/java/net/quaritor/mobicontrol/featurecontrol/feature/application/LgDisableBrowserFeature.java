/*
 * Blocks the browser through the LG MDM API for a device admin component and keeps the requested
 * state in memory instead of asking the device. setFeatureState sends the inverted flag to
 * setAllowBrowser, stores it, and then registers a local broadcast receiver for the pause and
 * resume actions while blocking is on. It unregisters that receiver when blocking goes off. While
 * the feature is active, a pause broadcast allows the browser again and a resume broadcast blocks
 * it, without changing featureState. Because the class is a Guice singleton, one instance and its
 * receiver serve the whole injector.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lge.mdm.LGMDMManager;

import java.util.AbstractMap;
import java.util.Map;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.feature.BooleanBaseFeature;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Disable Browser on LG API.
 */
@Singleton
public class LgDisableBrowserFeature extends BooleanBaseFeature {

    @Deprecated
    private static final String INTENT_BROWSER_FEATURE_PAUSE = "net.quaritor.mobicontrol.feature.browser.pause";

    @Deprecated
    private static final String INTENT_BROWSER_FEATURE_RESUME = "net.quaritor.mobicontrol.feature.browser.resume";

    /**
     * The key is the storage key passed to the base class, and the value is the display name
     * returned by getName.
     */
    private static final Map.Entry<String, String> FEATURE = new AbstractMap.SimpleEntry<>("DisableBrowser",
            "{Disable Policy - Browser}");

    private final LGMDMManager lgMdmManager;
    private final ComponentName deviceAdmin;
    private final LocalBroadcastManager localBroadcastManager;

    /**
     * Last requested state, false until setFeatureState is first called; getFeatureState returns
     * it as is.
     */
    private boolean featureState;

    /**
     * Constructor.
     *
     * @param lgMdmManager   Reference instance of LG MDM API manager.
     * @param deviceAdmin    The instance of device administrator.
     * @param settingsStorage The settings storage.
     * @param logger         The logger to use.
     */
    @Inject
    public LgDisableBrowserFeature(final LGMDMManager lgMdmManager,
                                   @Admin final ComponentName deviceAdmin,
                                   final SettingsStorage settingsStorage,
                                   final Logger logger,
                                   final LocalBroadcastManager localBroadcastManager) {
        super(settingsStorage, FEATURE.getKey(), logger);

        Assert.notNull(lgMdmManager, "lgMdmManager parameter can't be null.");
        Assert.notNull(deviceAdmin, "deviceAdmin parameter can't be null.");

        this.lgMdmManager = lgMdmManager;
        this.deviceAdmin = deviceAdmin;
        this.localBroadcastManager = localBroadcastManager;
    }

    @Override
    public boolean getFeatureState() {
        return featureState;
    }

    @Override
    public void setFeatureState(final boolean expectedState) {
        // True means blocked, so allowBrowser gets the opposite value; for example,
        // setFeatureState(true) calls setAllowBrowser(admin, false).
        lgMdmManager.setAllowBrowser(deviceAdmin, !expectedState);
        featureState = expectedState;

        if (getFeatureState()) {
            localBroadcastManager.registerReceiver(customFeatureReceiver, new IntentFilter(INTENT_BROWSER_FEATURE_PAUSE));
            localBroadcastManager.registerReceiver(customFeatureReceiver, new IntentFilter(INTENT_BROWSER_FEATURE_RESUME));
        } else {
            localBroadcastManager.unregisterReceiver(customFeatureReceiver);
        }
    }
    private final BroadcastReceiver customFeatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Pause and resume broadcasts are ignored while blocking is off, so a stray broadcast
            // cannot change the browser setting then.
            if (getFeatureState()) {
                if (intent.getAction().equals(INTENT_BROWSER_FEATURE_PAUSE)) {
                    lgMdmManager.setAllowBrowser(deviceAdmin, true);
                } else if (intent.getAction().equals(INTENT_BROWSER_FEATURE_RESUME)) {
                    lgMdmManager.setAllowBrowser(deviceAdmin, false);
                }
            }
        }
    };

    @Override
    public String getName() {
        return FEATURE.getValue();
    }
}
