/*
 * Adapts the MiscPolicy facade to a Samsung RestrictionPolicy by passing each call straight
 * through. Setters hand over the enabled flag, and each query passes its showMessage flag along
 * and returns the policy's answer. No state is kept apart from the wrapped policy, so the device's
 * restriction policy alone decides every result.
 */
package net.quaritor.mobicontrol.android.mdm.facade.v1;

import android.app.enterprise.RestrictionPolicy;

import net.quaritor.mobicontrol.android.mdm.facade.MiscPolicy;

/**
 * Hardware restrictions through the Samsung restriction policy.
 */
class MdmV1MiscPolicy implements MiscPolicy {

    /**
     * Must not be null: the constructor stores it without a check, and every method calls it.
     */
    private final RestrictionPolicy policy;

    MdmV1MiscPolicy(final RestrictionPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void setWiFiState(final boolean enabled) {
        policy.setWiFiState(enabled);
    }

    @Override
    public boolean isWiFiEnabled(final boolean showMessage) {
        return policy.isWiFiEnabled(showMessage);
    }

    @Override
    public void setBluetoothState(final boolean enabled) {
        policy.setBluetoothState(enabled);
    }

    @Override
    public boolean isBluetoothEnabled(final boolean showMessage) {
        return policy.isBluetoothEnabled(showMessage);
    }

    @Override
    public void setCameraState(final boolean enabled) {
        policy.setCameraState(enabled);
    }

    @Override
    public boolean isCameraEnabled(final boolean showMessage) {
        return policy.isCameraEnabled(showMessage);
    }

    @Override
    public void setMicrophoneState(final boolean enabled) {
        policy.setMicrophoneState(enabled);
    }

    @Override
    public boolean isMicrophoneEnabled(final boolean showMessage) {
        return policy.isMicrophoneEnabled(showMessage);
    }
}
