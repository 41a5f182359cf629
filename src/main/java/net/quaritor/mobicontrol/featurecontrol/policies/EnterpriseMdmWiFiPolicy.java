/*
 * Controls the Wi-Fi radio through the shared wireless-policy base, using the WifiManager system
 * service and policy parameter 5. Unlike the Bluetooth policy, the service lookup and receiver
 * registration run directly in the constructor on the calling thread. Each state broadcast is
 * logged. ENABLED and DISABLED states are forwarded to handleWirelessIntentReceive; ENABLING and
 * DISABLING are only logged.
 */
package net.quaritor.mobicontrol.featurecontrol.policies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class EnterpriseMdmWiFiPolicy extends BaseWirelessPolicy {

    /**
     * Parameter with id 5 that identifies this policy to the base class.
     */
    private final PolicyParam wifiParam = new PolicyParam(5);

    private WifiManager wifiManager;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (context != null && intent != null && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra reads as -1, which wifiStateToString logs as UNKNOWN.
                final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                final int wifiStatePrevious = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);

                getLogger().info("Wi-Fi state changed, current Wi-Fi state=%s, previous Wi-Fi state=%s",
                        wifiStateToString(wifiState),
                        wifiStateToString(wifiStatePrevious));

                if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    handleWirelessIntentReceive(context, wifiParam);
                }
            }
        }
    };

    @Inject
    public EnterpriseMdmWiFiPolicy(@NotNull final Context context,
                                   @NotNull final Logger logger,
                                   @NotNull final Handler mainHandler,
                                   @NotNull final FeatureToaster toaster) {
        super(context, logger, mainHandler, toaster);

        // When the system service is unavailable, no receiver is registered and
        // isWirelessAdapterValid() stays false for the object's lifetime.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
    }

    @Override
    protected PolicyParam getParam() {
        return wifiParam;
    }

    @Override
    protected boolean isWirelessAdapterValid() {
        return wifiManager != null;
    }

    @Override
    protected boolean setWirelessRadioEnabled(final boolean enable) {
        // There is no null check, so callers must see isWirelessAdapterValid() return true first.
        // The return value is whatever setWifiEnabled reports for the request.
        return wifiManager.setWifiEnabled(enable);
    }

    @Override
    protected boolean isWirelessRadioEnabled() {
        // Reports false rather than failing when the manager is absent.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    private static String wifiStateToString(final int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                return "TURNING_OFF";
            case WifiManager.WIFI_STATE_DISABLED:
                return "OFF";
            case WifiManager.WIFI_STATE_ENABLING:
                return "TURNING_ON";
            case WifiManager.WIFI_STATE_ENABLED:
                return "ON";
            default:
                return "UNKNOWN"; // Including WifiManager.WIFI_STATE_UNKNOWN
        }
    }
}
