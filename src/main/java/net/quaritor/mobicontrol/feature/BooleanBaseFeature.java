/*
 * Keeps one on/off device feature in step with a boolean kept under the DeviceFeature section of
 * settings storage. On apply it reads the live state from the subclass and, only when that differs
 * from the stored value, passes the stored value to setFeatureState. On wipe it sets the live
 * state back to the default value. Subclasses supply getFeatureState and setFeatureState, and
 * BaseFeature.handle reaches them through apply and wipe.
 */
package net.quaritor.mobicontrol.feature;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * BooleanBaseFeature class extends base functionality of {@link BaseFeature}
 * and is applying to features that have boolean value.
 */
public abstract class BooleanBaseFeature extends BaseFeature {

	@VisibleForTesting
	static final String DEVICE_FEATURE_SECTION = "DeviceFeature";

	private final SettingsStorage settingsStorage;
	private final StorageKey featureKey;
	private final boolean defaultStorageValue;
	private final Logger logger;

	/**
	 * Rejects a null storage, key name or logger. The default value is both the fallback for a
	 * missing storage entry and the state that wipe restores.
	 */
	protected BooleanBaseFeature(SettingsStorage settingsStorage, String featureKeyName,
			boolean defaultStorageValue, Logger logger) {
		Assert.notNull(settingsStorage);
		Assert.notNull(featureKeyName);
		Assert.notNull(logger);

		this.settingsStorage = settingsStorage;
		featureKey = new StorageKey(DEVICE_FEATURE_SECTION, featureKeyName);
		this.defaultStorageValue = defaultStorageValue;
		this.logger = logger;
	}

	protected BooleanBaseFeature(SettingsStorage settingsStorage, String featureKeyName, Logger logger) {
		this(settingsStorage, featureKeyName, false, logger);
	}

	@Override
	public String getToastMessage() {
		return "Server policies restricts the use of feature: " + getName();
	}

	/**
	 * Brings the feature state in line with the value kept in device feature storage.
	 */
	@Override
	protected void apply() throws FeatureException {
		// The state is read before and after setting, so the second debug line logs what the
		// device reports afterwards rather than the value that was requested.
		boolean isCurrentlyEnabled = getFeatureState();
		boolean shouldBeDisabled = getFeatureStorageValue();

		if (isCurrentlyEnabled != shouldBeDisabled) {
			logger.debug("[DFC] [%s][apply] - current state=%s, desired state=%s",
					getClass(), isCurrentlyEnabled, shouldBeDisabled);

			setFeatureState(shouldBeDisabled);
			isCurrentlyEnabled = getFeatureState();

			logger.debug("[DFC] [%s][applied] - current state=%s", getClass(), isCurrentlyEnabled);
		}
	}

	@Override
	protected boolean isWipeNeeded() {
		// For example, a default of false and a current state of true gives true, so wipe runs. If
		// the state is already false, BaseFeature skips wipe but still unregisters the receiver.
		return (getFeatureState() != getDefaultFeatureStorageValue());
	}

	@Override
	protected void wipe() throws FeatureException {
		logger.info("[DFC] wiping " + getName() +  " to " + getDefaultFeatureStorageValue());

		setFeatureState(getDefaultFeatureStorageValue());
	}

	public SettingsStorage getSettingsStorage() {
		return settingsStorage;
	}

	protected Logger getLogger() {
		return logger;
	}

	public boolean getDefaultFeatureStorageValue() {
		return defaultStorageValue;
	}

	public boolean getFeatureStorageValue() {
		// The constructor's default is passed as the fallback. That default is false when the
		// three-argument constructor is used.
		return getSettingsStorage().getValue(featureKey).getBoolean(getDefaultFeatureStorageValue());
	}

	public abstract boolean getFeatureState();

	protected abstract void setFeatureState(boolean state) throws FeatureException;
}
