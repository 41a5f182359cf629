/*
 * Controls the Bluetooth radio through the shared wireless-policy base by supplying adapter
 * operations and the Bluetooth policy parameter. The default adapter is looked up, and the state
 * receiver registered, inside a task posted to the main handler. Until that task runs, the adapter
 * field is null and isWirelessAdapterValid() returns false. Each state broadcast is logged. Only
 * settled ON or OFF states are forwarded to handleWirelessIntentReceive with the Bluetooth
 * parameter; transitional states are only logged.
 */
package net.quaritor.mobicontrol.featurecontrol.policies;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.annotation.Permissions;
import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

@Permissions({
        @Permission(id = "android.permission.BLUETOOTH", target = BluetoothAdapter.class),
        @Permission(id = "android.permission.BLUETOOTH_ADMIN", target = BluetoothAdapter.class)
})
public class EnterpriseMdmBluetoothPolicy extends BaseWirelessPolicy {

    // Parameter with id 4 that identifies this policy to the base class.
    private final PolicyParam bluetoothParam = new PolicyParam(4);

    // Null until the posted task runs, and null for good on a device without a Bluetooth adapter.
    private BluetoothAdapter defaultBluetoothAdapter;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (context != null && intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as 0, which matches none of the four mapped adapter states
                // and is therefore logged as UNKNOWN.
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                final int bluetoothStatePrevious = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);

                getLogger().info("Bluetooth state changed, current BT state=%s, previous BT state=%s",
                        bluetoothStateToString(bluetoothState),
                        bluetoothStateToString(bluetoothStatePrevious));

                if (bluetoothState == BluetoothAdapter.STATE_ON || bluetoothState == BluetoothAdapter.STATE_OFF) {
                    handleWirelessIntentReceive(context, bluetoothParam);
                }
            }
        }
    };

    @Inject
    public EnterpriseMdmBluetoothPolicy(@NotNull final Context context,
                                        @NotNull final Logger logger,
                                        @NotNull final Handler mainHandler,
                                        @NotNull final FeatureToaster toaster) {
        super(context, logger, mainHandler, toaster);

        // Posting defers the adapter lookup and receiver registration to the main handler's thread
        // instead of doing them inside the constructor.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultBluetoothAdapter != null) {
                    context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                }
            }
        });
    }

    @Override
    protected boolean setWirelessRadioEnabled(final boolean enable) {
        // There is no null check here, so callers must see isWirelessAdapterValid() return true
        // first. The result is the adapter's boolean return from the enable or disable request.
        return enable ? defaultBluetoothAdapter.enable() : defaultBluetoothAdapter.disable();
    }

    @Override
    protected boolean isWirelessRadioEnabled() {
        return defaultBluetoothAdapter != null && defaultBluetoothAdapter.isEnabled();
    }

    @Override
    protected PolicyParam getParam() {
        return bluetoothParam;
    }

    @Override
    protected boolean isWirelessAdapterValid() {
        return defaultBluetoothAdapter != null;
    }

    // Maps adapter state constants to readable labels, used only for log output.
    private static String bluetoothStateToString(final int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "OFF";
            case BluetoothAdapter.STATE_ON:
                return "ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "TURNING_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "TURNING_ON";
            default:
                return "UNKNOWN";
        }
    }
}
