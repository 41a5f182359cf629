/*
 * Routes the Wi-Fi, Bluetooth, camera and microphone reads and writes to an injected
 * RestrictionPolicy instead of the misc policy, and passes the same debug flag to the queries. The
 * market and roaming methods are inherited unchanged from the v1 manager.
 */
package net.quaritor.mobicontrol.featurecontrol;

import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;

/**
 * Device feature manager to enable/disable device features using MDM API v2
 */
public class MdmV2DeviceFeatureManager
		extends MdmV1DeviceFeatureManager {

	/**
	 * Supplied separately from the enterprise device manager; getRestrictionPolicy gives
	 * subclasses access to it.
	 */
	private final RestrictionPolicy restrictionPolicy;

	@Inject
	public MdmV2DeviceFeatureManager(Context context,
			EnterpriseDeviceManager edm,
			RestrictionPolicy restrictionPolicy) {
		// The parent still takes its misc, application and roaming policies from edm, so edm must
		// provide all three here as well.
		super(context, edm);
		this.restrictionPolicy = restrictionPolicy;
	}


	@Override
	public boolean isWiFiEnabled() {
		return restrictionPolicy.isWiFiEnabled(SHOW_DEBUG_MSG);
	}

	@Override
	public void setWiFiState(boolean enabled) {
		restrictionPolicy.setWiFiState(enabled);
	}

	@Override
	public boolean isBluetoothEnabled() {
		return restrictionPolicy.isBluetoothEnabled(SHOW_DEBUG_MSG);
	}

	@Override
	public void setBluetoothState(boolean enabled) {
		restrictionPolicy.setBluetoothState(enabled);
	}

	@Override
	public boolean isCameraEnabled() {
		return restrictionPolicy.isCameraEnabled(SHOW_DEBUG_MSG);
	}

	@Override
	public void setCameraState(boolean enabled) {
		restrictionPolicy.setCameraState(enabled);
	}

	@Override
	public boolean isMicrophoneEnabled() {
		return restrictionPolicy.isMicrophoneEnabled(SHOW_DEBUG_MSG);
	}

	@Override
	public void setMicrophoneState(boolean enabled) {
		restrictionPolicy.setMicrophoneState(enabled);
	}

	public RestrictionPolicy getRestrictionPolicy() {
		return restrictionPolicy;
	}
}
