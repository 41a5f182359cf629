package net.quaritor.mobicontrol.android.mdm.facade;

/**
 * Enterprise device manager of MDM API 2 and later; its application policy is an
 * {@link ApplicationPolicyV2}.
 */
public interface EnterpriseDeviceManagerV2 extends EnterpriseDeviceManager {
}
