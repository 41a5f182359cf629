/*
 * Keeps managed Wi-Fi profiles in place and removes networks the policy does not allow. Enabling
 * snapshots the configured networks, builds the managed SSID list from WifiSettingsStorage and
 * records the connected network. It also starts a fixed-rate timer and registers for supplicant
 * and access-point broadcasts. Both triggers call the subclass's
 * onCheckWifiProfilesPolicyConflict: the timer with null after rebuilding the managed list, the
 * receiver with the current connection info. Subclasses then call restoreNetworkConfigForPolicy to
 * re-add or revert managed profiles, or removeNetworkConfigForPolicy and removeNetworkBySSID to
 * drop unmanaged networks. managedSyncLock guards the managed list shared with the timer thread.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.quaritor.mobicontrol.feature.BooleanBaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.wifi.BaseWifiConfigurationHelper;
import net.quaritor.mobicontrol.wifi.GenericWiFiManager;
import net.quaritor.mobicontrol.wifi.WifiSettings;
import net.quaritor.mobicontrol.wifi.WifiSettingsStorage;

/**
 * Base class for Wi-Fi profiles control feature. This class defines the common behavior and rules for Wi-Fi profiles enterprise policy enforcement on various
 * android versions.
 */
@SuppressWarnings({"checkstyle:MagicNumber", "PMD.LongVariable"})
public abstract class BaseWifiProfilesFeature extends BooleanBaseFeature {

    // These defaults apply whenever setMonitorParams gets a value of zero or less; the constructor
    // passes 0 for both, so the timer first fires after 2000 ms and then every 8000 ms.
    protected static final int WIFI_MONITOR_DELAY = 2000; // Initial delay of the policy enforcement (in millis)
    protected static final int WIFI_MONITOR_TIMEOUT = 8000; // Period of the policy enforcement (in millis)

    // Returned by getSavedWifiConfigurationList before any snapshot exists, so callers get an
    // empty list instead of null.
    private static final List<WifiConfiguration> EMPTY_CONFIGURATIONS_LIST = Collections.emptyList();

    // Guards each read and rebuild of managedSSIDList, which the timer thread rewrites while
    // broadcast and caller threads read it.
    private final Object managedSyncLock = new Object();
    private boolean featureState;
    private final BaseWifiConfigurationHelper wifiConfigurationHelper;
    private final WifiSettingsStorage wifiSettingsStorage;
    private final Context context;
    private final GenericWiFiManager genericWiFiManager;
    private final FeatureToaster toaster;
    // Taken when the feature is enabled and not refreshed by the timer; networks in it count as
    // pre-existing, and checkAndRemoveNetwork never removes them.
    private List<WifiConfiguration> savedWifiConfigurationList; // Last known list of configurations
    private final WifiManager wifiManager;
    private int wifiMonitorDelay;
    private int wifiMonitorTimeout;
    private Timer wiFiProfileConfigMonitor;
    private final List<String> managedSSIDList;
    // Network that was connected when the feature was last enabled; handleRestoreActiveWifi
    // reconnects to it after an unmanaged network is removed. It keeps its old value if nothing
    // was connected at enable time.
    private WifiConfiguration lastGoodWifiConfig;

    protected BaseWifiProfilesFeature(final Context context,
                                      final BaseWifiConfigurationHelper wifiConfigurationHelper,
                                      final WifiSettingsStorage wifiSettingsStorage,
                                      final GenericWiFiManager genericWiFiManager,
                                      final SettingsStorage settingsStorage,
                                      final String featureKeyName,
                                      final FeatureToaster toaster,
                                      final Logger logger) {
        super(settingsStorage, featureKeyName, false, logger);
        Assert.notNull(toaster, "toaster parameter can't be null.");

        this.context = context;
        this.wifiSettingsStorage = wifiSettingsStorage;
        this.genericWiFiManager = genericWiFiManager;
        this.wifiConfigurationHelper = wifiConfigurationHelper;
        this.toaster = toaster;
        this.managedSSIDList = new LinkedList<>();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        setMonitorParams(0, 0);
    }

    @Override
    protected Context getContext() {
        return context;
    }

    protected abstract void onCheckWifiProfilesPolicyConflict(WifiInfo info);

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return this.wifiBroadcastReceiver;
    }

    @Override
    public boolean getFeatureState() {
        return this.featureState;
    }

    @Override
    protected void setFeatureState(final boolean expectedState) throws FeatureException {
        // Without a WifiManager the call returns before the flag is touched, so neither the timer
        // nor the receivers change.
        if (getWifiManager() == null) {
            return;
        }

        this.featureState = expectedState;
        if (this.featureState) {
            // The snapshot is taken before the managed list is built, because
            // printDumpManagedSSIDList, run from prepareManagedSSIDList, logs it.
            savedWifiConfigurationList = this.wifiManager.getConfiguredNetworks();
            prepareManagedSSIDList();
            prepareLastGoodWifiConfig();
            installMonitorTimer(); // Starting the 'watch-dog' timer for Wi-Fi profiles monitor
        } else {
            if (this.managedSSIDList != null) {
                synchronized(this.managedSyncLock) {
                    this.managedSSIDList.clear();
                }
            }
            cancelMonitorTimer();
        }

        // Receivers follow the stored flag: both actions are registered while the feature is on,
        // and unregisterContextReceiver runs when it is off.
        if (getFeatureState()) {
            registerContextReceiver(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerContextReceiver("android.net.wifi.WIFI_AP_STATE_CHANGED");
        } else {
            unregisterContextReceiver();
        }
    }

    protected FeatureToaster getToaster() {
        return toaster;
    }

    protected void cancelMonitorTimer() {
        if (wiFiProfileConfigMonitor != null) {
            wiFiProfileConfigMonitor.cancel();
            wiFiProfileConfigMonitor = null;
        }
    }

    // Runs on the Timer's own thread at a fixed rate, using the delay and period last set by
    // setMonitorParams; each tick does nothing while the feature is off. A call to
    // setMonitorParams affects only timers installed after it.
    protected void installMonitorTimer() {
        wiFiProfileConfigMonitor = new Timer();
        wiFiProfileConfigMonitor.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (getFeatureState()) {
                            handleRestrictionAtMonitorTimeout();
                        }
                    }

                    private void handleRestrictionAtMonitorTimeout() {
                        prepareManagedSSIDList(); // Monitor and update the latest Wi-Fi profiles list
                        // Passes null connection info, whereas the broadcast path passes the
                        // current WifiInfo.
                        onCheckWifiProfilesPolicyConflict(null);
                    }
                },
                wifiMonitorDelay,
                wifiMonitorTimeout
        );
    }

    private void prepareLastGoodWifiConfig() {
        if (getWifiManager().getConnectionInfo() != null) {
            int networkId = getWifiManager().getConnectionInfo().getNetworkId();
            // A negative id means no network is connected, and lastGoodWifiConfig is then left
            // unchanged.
            if (networkId >= 0) {
                lastGoodWifiConfig = BaseWifiConfigurationHelper.findWifiConfiguration(networkId,
                        getWifiManager().getConfiguredNetworks());

                getLogger().debug("[%s] Last good Wi-Fi config=%s", getTag(), lastGoodWifiConfig);
            }
        }
    }

    // True only when the managed list exists and holds at least one SSID.
    protected boolean isWifiManagedListValid() {
        boolean status = (managedSSIDList != null);
        if (status) {
            synchronized(managedSyncLock) {
                status = (!managedSSIDList.isEmpty());
            }
        }

        return status;
    }

    public boolean isWifiSSIDInManagedList(final String wifiSSID) {
        boolean status = isWifiManagedListValid();
        // Both the lowercased and the given form of the SSID are looked up. With an empty list the
        // result is false; with a non-empty list and a null or empty SSID the result stays true.
        if (status && (wifiSSID != null) && (wifiSSID.length() > 0)) {
            synchronized(managedSyncLock) {
                status = managedSSIDList.contains(wifiSSID.toLowerCase()) || managedSSIDList.contains(wifiSSID);
            }
        }

        return status;
    }

    protected WifiSettings getWifiSettingsFromStorage(final String wifiSSID) {
        // Returns the first stored entry with a non-empty SSID that compareWifiSSID accepts,
        // scanning under managedSyncLock; returns null for an empty SSID or when nothing matches.
        if (!TextUtils.isEmpty(wifiSSID)) {
            synchronized(managedSyncLock) {
                int count = wifiSettingsStorage.size();
                for (int i = 0; i < count; i++) {
                    WifiSettings settings = wifiSettingsStorage.get(i);
                    if ((settings != null) && (settings.getSsid().length() > 0)) {
                        if (BaseWifiConfigurationHelper.compareWifiSSID(wifiSSID, settings.getSsid())) {
                            return settings;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Preparing the managed profile list SSID map
     */
    protected void prepareManagedSSIDList() {
        if ((this.wifiSettingsStorage != null) && (this.managedSSIDList != null)) {
            // The list is rebuilt from scratch on each call: each non-empty stored SSID is added
            // after StringUtils.convertToQuotedString, and null entries are skipped.
            int count = this.wifiSettingsStorage.size(); // #Networks for restriction
            synchronized(managedSyncLock) {
                this.managedSSIDList.clear();

                for (int i = 0; i < count; i++) {
                    WifiSettings settings = this.wifiSettingsStorage.get(i);
                    if ((settings != null) && (settings.getSsid().length() > 0)) {
                        this.managedSSIDList.add(StringUtils.convertToQuotedString(settings.getSsid()));
                    }
                }
            }
        }

        printDumpManagedSSIDList();
    }

    private void printDumpManagedSSIDList() {
        if (!isWifiManagedListValid()) {
            getLogger().warn("[%s] **** No managed SSID list provided!", getTag());
        } else {
            Assert.notNull(this.managedSSIDList, "managedSSIDList parameter can't be null.");
            String wifiSSIDList;
            synchronized(managedSyncLock) {
                wifiSSIDList = StringUtils.join(this.managedSSIDList, ";");
            }

            List<String> oldConfigSSIDList = new LinkedList<>();
            // Lists the SSIDs of the enable-time snapshot, not of the networks configured now.
            List<WifiConfiguration> wifiConfigurationList = getSavedWifiConfigurationList();
            for (final WifiConfiguration oldConfig : wifiConfigurationList) {
                oldConfigSSIDList.add(oldConfig.SSID);
            }
            String savedConfigSSIDList = StringUtils.join(oldConfigSSIDList, ";");

            getLogger().debug("[%s] Managed SSID list: %s {Available old config listing=%s}",
                    getTag(), wifiSSIDList, savedConfigSSIDList);
        }
    }

    private String getTag() {
        return getClass().getSimpleName();
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public WifiConfiguration getLastGoodWifiConfig() {
        return lastGoodWifiConfig;
    }

    public List<WifiConfiguration> getSavedWifiConfigurationList() {
        // Read-only view of the snapshot, or the shared empty list before one exists; never null.
        return savedWifiConfigurationList != null ? Collections.unmodifiableList(savedWifiConfigurationList) : EMPTY_CONFIGURATIONS_LIST;
    }

    protected void setMonitorParams(final int delay, final int timeout) {
        // Example: setMonitorParams(-1, 5000) gives a 2000 ms delay and a 5000 ms period.
        this.wifiMonitorDelay = (delay <= 0) ? WIFI_MONITOR_DELAY : delay;
        this.wifiMonitorTimeout = (timeout <= 0) ? WIFI_MONITOR_TIMEOUT : timeout;
    }

    // Matches by network id only, against the enable-time snapshot.
    protected boolean isNetworkInLastKnownList(final int networkId) {
        List<WifiConfiguration> lastKnownList = getSavedWifiConfigurationList();
        if ((lastKnownList != null) && !lastKnownList.isEmpty()) {
            for (final WifiConfiguration wifiConfiguration : lastKnownList) {
                if (wifiConfiguration.networkId == networkId) {
                    return true;
                }
            }
        }

        return false;
    }

    protected void restoreNetworkConfigForPolicy(final List<WifiConfiguration> oldConfigList,
                                                 final List<WifiConfiguration> newConfigList) {
        // Precondition: the managed list must hold at least one SSID.
        Assert.isTrue(isWifiManagedListValid(), "Managed SSID list should be valid!");

        if ((oldConfigList != null) && (newConfigList != null)) {
            getLogger().debug("[%s] Checking for restoring managed SSID list ..", getTag());
            // Iterates a copy so the loop does not hold managedSyncLock during Wi-Fi manager calls
            // while the timer thread may rebuild the list.
            List<String> currentManagedSSIDList = cloneManagedSSIDList();

            for (final String wifiSSID : currentManagedSSIDList) {
                // Each managed SSID is looked up in the old list and paired with the entry of the
                // same network id in the new list, which is null when that network was forgotten.
                WifiConfiguration configuration = BaseWifiConfigurationHelper.findWifiConfigurationBySSID(wifiSSID, oldConfigList);
                if (configuration != null) {
                    restoreNetworkInternal(configuration,
                            BaseWifiConfigurationHelper.findWifiConfiguration(configuration.networkId, newConfigList));
                } else {
                    getLogger().error("[%s] Failed restoring profile. No config match found for managed profile {SSID=%s}!",
                            getTag(), wifiSSID);
                }
            }
        }
    }

    private void restoreNetworkInternal(final WifiConfiguration oldConfiguration, final WifiConfiguration currentConfiguration) {
        // If the network is gone from the new list or its setup is not done, it is re-added from
        // storage, and a restriction toast is shown only when that succeeds.
        if ((currentConfiguration == null) ||
                !BaseWifiConfigurationHelper.isWifiConfigurationSetupDone(oldConfiguration, getWifiManager())) {
            getLogger().info("[%s] Forget not allowed. Attempting to restore config {SSID=%s} ..", getTag(), oldConfiguration.SSID);
            if (handleNetworkAdditionFromStorage(oldConfiguration)) {
                this.toaster.showRestrictionMessage(getToastMessage());
            }
        } else if (BaseWifiConfigurationHelper.compareWifiSSID(oldConfiguration.SSID, currentConfiguration.SSID) &&
                (oldConfiguration.networkId == currentConfiguration.networkId)) {
            // Check if Wi-Fi configuration modified with new settings
            if (!this.wifiConfigurationHelper.isWifiConfigurationEquals(oldConfiguration, currentConfiguration)) {
                // A profile with the same SSID and id but different settings is removed with force
                // only if it is connected, then the stored version is re-added either way; pairs
                // whose SSID or id differ are left alone.
                if (BaseWifiConfigurationHelper.isWifiConfigConnected(currentConfiguration, getWifiManager())) {
                    getLogger().debug("[%s] Deleting modified profile {SSID=%s} to restore old configuration ..",
                            getTag(), currentConfiguration.SSID);
                    handleNetworkRemoval(currentConfiguration.networkId, currentConfiguration.SSID, true);
                }

                getLogger().info("[%s] Modification not allowed. Attempting to restore config {SSID=%s} ..",
                        getTag(), oldConfiguration.SSID);
                if (handleNetworkAdditionFromStorage(oldConfiguration)) {
                    this.toaster.showRestrictionMessage(getToastMessage());
                }
            }
        }
    }

    // Copies the list under the lock, or returns an empty list when nothing is managed.
    private List<String> cloneManagedSSIDList() {
        List<String> currentManagedSSIDList = new LinkedList<>();

        // Cloning managed SSID list
        if (isWifiManagedListValid()) {
            synchronized(managedSyncLock) {
                for (final String aManagedSSIDList : managedSSIDList) {
                    currentManagedSSIDList.add(aManagedSSIDList);
                }
            }
        }

        return currentManagedSSIDList;
    }

    protected void removeNetworkConfigForPolicy(final List<WifiConfiguration> newConfigList,
                                                final WifiInfo wifiInfo) {
        // With valid connection info, only the connected network is checked, and only if it
        // appears in newConfigList; otherwise every entry in newConfigList is checked.
        if (BaseWifiConfigurationHelper.isValidWifiInfo(wifiInfo)) {
            if (BaseWifiConfigurationHelper.findWifiConfiguration(wifiInfo.getNetworkId(), newConfigList) != null) {
                checkAndRemoveNetwork(wifiInfo.getNetworkId(), wifiInfo.getSSID());
            }
        } else if ((newConfigList != null) && !newConfigList.isEmpty()) {
            for (final WifiConfiguration wifiConfiguration : newConfigList) {
                checkAndRemoveNetwork(wifiConfiguration.networkId, wifiConfiguration.SSID);
            }
        }
    }

    //
    // Intent receiver to receive systems Wi-Fi change intent
    //
    private final BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only supplicant and access-point state changes are acted on, and only while the
            // feature is on.
            if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED") ||
                    intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                getLogger().debug("[%s] Wi-Fi AP changed, intent=%s", getTag(), intent);
                if (getFeatureState()) {
                    BaseWifiProfilesFeature.this.onCheckWifiProfilesPolicyConflict(getWifiManager().getConnectionInfo());
                }
            }
        }
    };

    private void handleRestoreActiveWifi() {
        WifiConfiguration lastGoodConfigForRestore = getLastGoodWifiConfig();

        // Reconnects only when a last good configuration exists and is not connected;
        // enableNetwork with false leaves the other networks enabled.
        if ((lastGoodConfigForRestore != null) && // Active Wi-Fi has been modified and not connected
                !BaseWifiConfigurationHelper.isWifiConfigConnected(this.lastGoodWifiConfig, getWifiManager())) {
            getLogger().warn("[%s] Restoring last known good configuration {SSID=%s, netId=%s} ..",
                    getTag(), lastGoodConfigForRestore.SSID, lastGoodConfigForRestore.networkId);
            getWifiManager().enableNetwork(lastGoodConfigForRestore.networkId, false);
            getWifiManager().reconnect();
        }
    }


    // Recreates a network from the stored settings matched by SSID and returns true only when the
    // manager gives a non-negative id. The passed configuration takes the new id, so callers
    // holding it see the re-added network's id. It is synchronized on the instance, like the
    // removal methods, so additions and removals do not interleave.
    private synchronized boolean handleNetworkAdditionFromStorage(final WifiConfiguration wifiConfiguration) {
        boolean status = false;
        if ((wifiConfiguration != null) && (this.genericWiFiManager != null)) {
            WifiSettings wifiSettings = getWifiSettingsFromStorage(wifiConfiguration.SSID);
            if (BaseWifiConfigurationHelper.isValidWifiSettings(wifiSettings)) {
                int netId = this.genericWiFiManager.createWifiAccessPoint(wifiSettings);
                if (netId >= 0) {
                    status = true;
                    getWifiManager().saveConfiguration();
                    getWifiManager().enableNetwork(netId, false);

                    getLogger().info("[%s] --> Server policy restricts removal of configured network {SSID=%s}", getTag(), wifiConfiguration.SSID);
                    if (netId != wifiConfiguration.networkId) {
                        wifiConfiguration.networkId = netId;
                    }
                } else {
                    getLogger().error("[%s] Failed adding network {SSID=%s}", getTag(), wifiConfiguration.SSID);
                }
            } else {
                getLogger().error("[%s] Invalid Wi-Fi settings in storage for SSID=%s", getTag(), wifiConfiguration.SSID);
            }
        }

        return status;
    }

    // Negative ids are ignored. With force the network is removed whatever its SSID; without force
    // only an SSID outside the managed list is removed, and then the last good network is restored
    // and a toast is shown.
    private synchronized void handleNetworkRemoval(final int networkId, final String wifiSSID, final boolean force) {
        if ((getWifiManager() != null) && (networkId >= 0)) {
            getLogger().debug("[%s] Verifying if profile {SSID=%s, force=%s} needs to be removed!", getTag(), wifiSSID, force);

            if (force || !isWifiSSIDInManagedList(wifiSSID)) {
                getWifiManager().removeNetwork(networkId);
                getWifiManager().saveConfiguration();

                if (!force && !isWifiSSIDInManagedList(wifiSSID)) {
                    getLogger().info("[%s] --> Server policy restricts adding new network {SSID=%s}", getTag(), wifiSSID);
                    handleRestoreActiveWifi();
                    this.toaster.showRestrictionMessage(getToastMessage());
                }
            }
        }
    }

    // Looks the SSID up among the networks configured now and removes it without force, so a
    // managed SSID is kept.
    protected synchronized void removeNetworkBySSID(final String wifiSSID) {
        if ((getWifiManager() != null) && (wifiSSID != null) && (wifiSSID.length() > 0)) {
            WifiConfiguration configuration = BaseWifiConfigurationHelper.findWifiConfigurationBySSID(wifiSSID, getWifiManager().getConfiguredNetworks());
            if (BaseWifiConfigurationHelper.isValidConfiguration(configuration)) {
                handleNetworkRemoval(configuration.networkId, configuration.SSID, false);
            }
        }
    }

    // Removes a network only when its SSID is unmanaged, its id is non-negative and the id was
    // absent from the enable-time snapshot; returns whether removal was attempted. Example: a
    // network added after enabling with an unlisted SSID is removed, while one present at enable
    // time is kept.
    private boolean checkAndRemoveNetwork(final int networkId, final String wifiSSID) {
        if (!isWifiSSIDInManagedList(wifiSSID) && (networkId >= 0) && !isNetworkInLastKnownList(networkId)) {
            handleNetworkRemoval(networkId, wifiSSID, false);
            return true;
        }

        return false;
    }
}
