/*
 * Answers whether the device is roaming on its mobile network by asking the system
 * TelephonyManager.
 */
package net.quaritor.mobicontrol.hardware;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;

/**
 * {@link TelephonyInfo} from the Android {@link TelephonyManager}.
 */
public class DefaultTelephonyInfo implements TelephonyInfo {

    private final TelephonyManager telephonyManager;

    @Inject
    public DefaultTelephonyInfo(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean isInRoaming() {
        // A null manager, as on devices without telephony service, is reported as not roaming.
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }
}
