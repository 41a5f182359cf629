// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

/**
 * Hardware restrictions: whether Wi-Fi, Bluetooth, camera and microphone are allowed.
 */
public class RestrictionPolicy {
    private boolean wifiAllowed = true;
    private boolean bluetoothAllowed = true;
    private boolean cameraAllowed = true;
    private boolean microphoneAllowed = true;

    RestrictionPolicy() {
    }

    public boolean allowWiFi(final boolean allow) {
        wifiAllowed = allow;
        return true;
    }

    public boolean setWiFiState(final boolean enable) {
        return allowWiFi(enable);
    }

    /**
     * showMsg is ignored here, while the real SDK shows a message to the user when Wi-Fi is
     * disabled and the flag is true.
     */
    public boolean isWiFiEnabled(final boolean showMsg) {
        return wifiAllowed;
    }

    public boolean setBluetoothState(final boolean enable) {
        bluetoothAllowed = enable;
        return true;
    }

    public boolean isBluetoothEnabled(final boolean showMsg) {
        return bluetoothAllowed;
    }

    public boolean setCameraState(final boolean enable) {
        cameraAllowed = enable;
        return true;
    }

    public boolean isCameraEnabled(final boolean showMsg) {
        return cameraAllowed;
    }

    public boolean setMicrophoneState(final boolean enable) {
        microphoneAllowed = enable;
        return true;
    }

    public boolean isMicrophoneEnabled(final boolean showMsg) {
        return microphoneAllowed;
    }
}
