/*
 * Shared base for Wi-Fi managers that reports Wi-Fi support by asking the package manager for the
 * system Wi-Fi feature.
 */
package net.quaritor.mobicontrol.wifi;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Basic Wifi manager. Implements common functionality.
 */
public abstract class BaseWifiManager implements WiFiManager {

	@Override
	public boolean isWifiSupported(final Context applicationContext) {
		return applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
	}

}
