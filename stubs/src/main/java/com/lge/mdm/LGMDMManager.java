// Stand-in for the LG MDM SDK (a device part): keeps the state it is given.
package com.lge.mdm;

import android.content.ComponentName;

import com.lge.mdm.config.LGMDMWifiConfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * LG MDM manager: Wi-Fi networks it was given, the browser permission and the applications whose
 * launch is not allowed.
 */
public class LGMDMManager {
    /**
     * Returned by the Wi-Fi calls on a general failure.
     */
    private static final int FAILURE = -1;

    private final Map<Integer, LGMDMWifiConfiguration> networks = new TreeMap<Integer, LGMDMWifiConfiguration>();
    private final Set<Integer> enabledNetworks = new HashSet<Integer>();
    private final Set<String> disallowedApplications = new HashSet<String>();
    private int nextNetworkId;
    private boolean browserAllowed = true;
    private boolean configurationSaved;

    protected LGMDMManager() {
    }

    public static LGMDMManager getInstance() {
        return new LGMDMManager();
    }

    /**
     * @return the new network id, or a negative error code.
     */
    public synchronized int addWifiNetwork(final LGMDMWifiConfiguration config) {
        if (config == null || config.SSID == null) {
            return FAILURE;
        }
        final int networkId = nextNetworkId++;
        config.networkId = networkId;
        networks.put(networkId, config);
        configurationSaved = false;
        return networkId;
    }

    public synchronized int updateWifiNetwork(final LGMDMWifiConfiguration config) {
        if (config == null || !networks.containsKey(config.networkId)) {
            return FAILURE;
        }
        networks.put(config.networkId, config);
        configurationSaved = false;
        return config.networkId;
    }

    public synchronized boolean enableWifiNetwork(final int networkId, final boolean disableOthers) {
        if (!networks.containsKey(networkId)) {
            return false;
        }
        if (disableOthers) {
            enabledNetworks.clear();
        }
        enabledNetworks.add(networkId);
        return true;
    }

    public synchronized boolean removeWifiNetwork(final int networkId) {
        enabledNetworks.remove(networkId);
        configurationSaved = false;
        return networks.remove(networkId) != null;
    }

    /**
     * Only sets a flag and returns true; unlike the SDK, nothing is written to the device's Wi-Fi
     * configuration.
     */
    public synchronized boolean saveWifiConfiguration() {
        configurationSaved = true;
        return true;
    }

    /**
     * The admin component is ignored and the flag is only stored, so the browser is not blocked as
     * the SDK would block it.
     */
    public void setAllowBrowser(final ComponentName admin, final boolean allow) {
        browserAllowed = allow;
    }

    public synchronized void setAllowApplication(final ComponentName admin, final String packageName, final boolean allow) {
        if (allow) {
            disallowedApplications.remove(packageName);
        } else {
            disallowedApplications.add(packageName);
        }
    }

    public synchronized boolean getAllowApplication(final ComponentName admin, final String packageName) {
        return !disallowedApplications.contains(packageName);
    }
}
