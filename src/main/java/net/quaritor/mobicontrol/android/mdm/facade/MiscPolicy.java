/*
 * Paired setters and getters for four hardware switches; each getter takes a showMessage flag
 * whose effect the implementation decides.
 */
package net.quaritor.mobicontrol.android.mdm.facade;

/**
 * Hardware restrictions: Wi-Fi, Bluetooth, camera and microphone.
 */
public interface MiscPolicy {

    void setWiFiState(boolean enabled);

    boolean isWiFiEnabled(boolean showMessage);

    void setBluetoothState(boolean enabled);

    boolean isBluetoothEnabled(boolean showMessage);

    void setCameraState(boolean enabled);

    boolean isCameraEnabled(boolean showMessage);

    void setMicrophoneState(boolean enabled);

    boolean isMicrophoneEnabled(boolean showMessage);
}
