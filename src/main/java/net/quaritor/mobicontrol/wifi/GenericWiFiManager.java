/*
 * Manages saved Wi-Fi networks through Android's WifiManager. Each WifiSettings becomes a
 * WifiConfiguration with a quoted SSID, fixed priority and security bits set per mode, then is
 * added, updated or removed, and the configuration is saved. Results go to the log and the event
 * journal, and a general add or update failure is also sent over the message bus. Every operation
 * does nothing when the system Wi-Fi service was not available at construction. EAP values are
 * written by reflection into the EnterpriseField objects of WifiConfiguration.
 */
package net.quaritor.mobicontrol.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

public class GenericWiFiManager extends BaseWifiManager {

	/**
	 * Operation passed to failure reporting; this class passes only WIFI_ADD and WIFI_UPDATE.
	 */
	protected static enum WifiConfigMode {
		WIFI_UNKNOWN, WIFI_ADD, WIFI_UPDATE, WIFI_DELETE
	}

	// Internals
	private static final String INT_EAP = "eap";
	/**
	 * Along with INT_EAP, these names are matched against the public fields of WifiConfiguration
	 * in setupEAPSecurity.
	 */
	private static final String INT_PHASE2 = "phase2";
	private static final String INT_IDENTITY = "identity";
	private static final String INT_PASSWORD = "password";

	/**
	 * Binary name of the nested class, with $ as returned by Class.getName for nested classes.
	 */
	private static final String INT_ENTERPRISE_FIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";

	private final WifiManager wifiManager;
	private final Context context;
	private final EventJournal journal;
	private final MessageBus messageBus;
	private final Logger logger;

	@Inject
	public GenericWiFiManager(final Context context, final EventJournal journal,
							  final MessageBus messageBus, final Logger logger) {
		Assert.notNull(context, "context parameter can't be null.");
		Assert.notNull(journal, "journal parameter can't be null.");
		Assert.notNull(messageBus, "messageBus parameter can't be null.");
		Assert.notNull(logger, "logger parameter can't be null.");

		this.context = context;
		this.journal = journal;
		this.messageBus = messageBus;
		this.logger = logger;

		// Can be null, which isValidWifiManager checks before every operation.
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	protected Logger getLogger() {
		return logger;
	}

	protected MessageBus getMessageBus() {
		return messageBus;
	}

	protected WifiManager getWifiManager() {
		return wifiManager;
	}

	protected boolean isValidWifiManager() {
		return getWifiManager() != null;
	}

	@Override
	@Deprecated
	public WifiSettings getAccessPointBySsid(final String accessPointId) {
		if (isValidWifiManager()) {
			WifiConfiguration ac = BaseWifiConfigurationHelper.findWifiConfigurationBySSID(
					StringUtils.convertToQuotedString(accessPointId),
					getWifiManager().getConfiguredNetworks());

			if (BaseWifiConfigurationHelper.isValidConfiguration(ac)) {
				WifiSettings.WifiSettingsBuilder builder = new WifiSettings.WifiSettingsBuilder();
				builder.setConfigurationVersionId(ac.SSID).setSsid(ac.SSID).setPassword(ac.preSharedKey);
				builder.setMode(BaseWifiConfigurationHelper.getWifiSecurity(ac));
				return builder.build();
			}
		}

		return null;
	}

	@Override
	public int getConfiguredWifiNetId(final String ssid) {
		if (isValidWifiManager()) {
			WifiConfiguration ac = BaseWifiConfigurationHelper.findWifiConfigurationBySSID(
					StringUtils.convertToQuotedString(ssid),
					getWifiManager().getConfiguredNetworks());

			return BaseWifiConfigurationHelper.isValidConfiguration(ac) ? ac.networkId : -1;
		}

		return -1;
	}

	/**
	 * Returns the id from addNetwork, or -1 for invalid settings or no manager; unlike
	 * addWifiAccessPoint it neither enables the network nor saves the configuration.
	 */
	public synchronized int createWifiAccessPoint(final WifiSettings wifiSettings) {
		int result = -1;

		if (isValidWifiManager() && BaseWifiConfigurationHelper.isValidWifiSettings(wifiSettings)) {
			WifiConfiguration wifiConfiguration = prepareWifiConfigFromSettings(wifiSettings);
			result = getWifiManager().addNetwork(wifiConfiguration);
		}

		return result;
	}

	@Override
	public synchronized void addWifiAccessPoint(final WifiSettings settings) {
		if (isValidWifiManager()) {
			WifiConfiguration wifiConfiguration = prepareWifiConfigFromSettings(settings);

			Assert.notNull(wifiConfiguration, "wifiConfiguration parameter can't be null.");

			getLogger().info("[GenericWiFiManager][addWifiAccessPoint] Adding network {SSID=%s}", settings.getSsid());

			int result = getWifiManager().addNetwork(wifiConfiguration);
			// Only a non-negative id counts as success; the network is then enabled without
			// disabling others (false) and the configuration is saved.
			if (result >= 0) {
				getWifiManager().enableNetwork(result, false);
				getWifiManager().saveConfiguration();

				printWiFiPolicyStatusSuccess(settings.getSsid());
			} else {
				printWiFiPolicyStatusFailed(settings.getSsid(), WifiConfigMode.WIFI_ADD, result);
			}
		}
	}

	@Override
	public synchronized void updateWifiAccessPoint(final WifiSettings settings, final int networkId) {
		// A negative id, such as the -1 that getConfiguredWifiNetId returns when nothing matches,
		// makes this a silent no-op.
		if (isValidWifiManager() && networkId >= 0) {
			WifiConfiguration wifiConfiguration = prepareWifiConfigFromSettings(settings);

			Assert.notNull(wifiConfiguration, "wifiConfiguration parameter can't be null.");

			// Setting the id makes updateNetwork change the existing entry instead of adding one.
			wifiConfiguration.networkId = networkId;
			logger.info("[GenericWiFiManager][updateWifiAccessPoint] Updating network {SSID=%s}", settings.getSsid());
			int result = getWifiManager().updateNetwork(wifiConfiguration);
			if (result >= 0) {
				getWifiManager().saveConfiguration();
				printWiFiPolicyStatusSuccess(settings.getSsid());
			} else {
				printWiFiPolicyStatusFailed(settings.getSsid(), WifiConfigMode.WIFI_UPDATE, result);
			}
		}
	}

	@Override
	public void deleteWifiAccessPoint(final String ssid) {
		if (isValidWifiManager()) {

			WifiConfiguration config =
					BaseWifiConfigurationHelper.findWifiConfigurationBySSID(ssid, getWifiManager().getConfiguredNetworks());

			// When no valid configuration matches, nothing is removed, saved or reported.
			if (BaseWifiConfigurationHelper.isValidConfiguration(config)) {
				logger.info("[GenericWiFiManager][deleteWifiAccessPoint] Removing network {SSID=%s, netId=%s} ..",
						config.SSID, config.networkId);
				getWifiManager().removeNetwork(config.networkId);
				getWifiManager().saveConfiguration();
			}
		}
	}

	private WifiConfiguration prepareWifiConfigFromSettings(final WifiSettings settings) {
		// Invalid settings fail here through Assert before any configuration is built.
		Assert.isTrue(BaseWifiConfigurationHelper.isValidWifiSettings(settings), "WifiSettings param is not valid");

		WifiConfiguration wfc = new WifiConfiguration();

		wfc.SSID = StringUtils.convertToQuotedString(settings.getSsid());
		wfc.hiddenSSID = true;
		wfc.priority = 40;

		// Security is set after the SSID, and setupSecurity clears every bitset before filling it.
		setupSecurity(wfc, settings.getMode(), settings.getEapMethod(), settings.getPhase2Auth(),
				settings.getUser(), settings.getPassword());

		wfc.status = WifiConfiguration.Status.ENABLED;
		return wfc;
	}

	/**
	 * Always logs and journals an error event; a bus message is sent only for code -1 during an
	 * add or update. Example: an add returning -1 for SSID "Lab" sends "General failure while
	 * adding WiFi config {SSID=Lab}".
	 */
	protected void printWiFiPolicyStatusFailed(final String ssid, final WifiConfigMode mode, final int errorCode) {
		String message = context.getString(R.string.str_eventlog_action_wifi_fail, ssid);
		logger.info(message);
		journal.errorEvent(message);

		if (errorCode < 0 && errorCode == -1 && (mode == WifiConfigMode.WIFI_ADD || mode == WifiConfigMode.WIFI_UPDATE)) {
			String errorMsg = String.format("General failure while %s WiFi config {SSID=%s}",
					mode == WifiConfigMode.WIFI_ADD ? "adding" : "updating", ssid);

			messageBus.sendMessageSilently(DsMessages.forEventLogMessage(errorMsg, McEvent.DEVICE_ERROR));
		}
	}

	/**
	 * On success the message goes only to the log and the journal, with no bus message.
	 */
	protected void printWiFiPolicyStatusSuccess(final String ssid) {
		String message = context.getString(R.string.str_eventlog_action_wifi, ssid);
		logger.info(message);
		journal.infoEvent(message);
	}

	private void setupSecurity(final WifiConfiguration config, final WiFiSecurity security, final WifiEapMethod eapMethod,
							   final WifiPhase2Auth phase2Auth, final String user, final String password) {
		// Clearing first means the chosen mode alone sets the bits in the configuration.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		// A null security fails at the switch, and EAP needs non-null eapMethod and phase2Auth
		// because getName is called on both.
		switch (security) {
			case NONE:
				config.allowedKeyManagement.set(KeyMgmt.NONE);
				break;
			case WEP:
				configureWep(config, password);
				break;
			case WPA:
				configureWpa(config, password);
				break;
			case EAP:
				setupEAPSecurity(config, eapMethod.getName(), phase2Auth.getName(), user, password, logger);
				break;
			default:
				throw new IllegalStateException("Unsupported Wifi security mode: " + security);
		}
	}

	/******************************************************************************
	 * EAP ENTERPRISE
	 *****************************************************************************/
	/**
	 * Configure WiFi Configuration for EAP enterprise connectivity
	 *
	 * @param config    referenced WifiConfiguration for edits
	 * @param eapType   eapType (PEAP, TLS, ...) stored in Settings
	 * @param phase2Type stored in Settings
	 * @param identity stored in Settings
	 * @param password  stored in Settings
	 * @param logger    used to report failures
	 */
	private void setupEAPSecurity(final WifiConfiguration config,
								  final String eapType, final String phase2Type,
								  final String identity, final String password, final Logger logger) {
		// Allows both 802.1X and WPA-EAP key management, all four group ciphers, TKIP and CCMP
		// pairwise, and both WPA and RSN protocols.
		config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
		config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
		config.allowedGroupCiphers.set(GroupCipher.CCMP);
		config.allowedGroupCiphers.set(GroupCipher.TKIP);
		config.allowedGroupCiphers.set(GroupCipher.WEP40);
		config.allowedGroupCiphers.set(GroupCipher.WEP104);
		config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
		config.allowedProtocols.set(Protocol.WPA);
		config.allowedProtocols.set(Protocol.RSN);

		// Use reflection to get at hidden methods and fields
		try {
			// Get WifiConfiguration's EnterpriseField Class (inner class)
			Class[] wcClasses = WifiConfiguration.class.getClasses();
			Class<?> wcEnterpriseField = null;
			for (Class wcClass : wcClasses) {
				if (wcClass.getName().equals(INT_ENTERPRISE_FIELD_NAME)) {
					wcEnterpriseField = wcClass;
					break;
				}
			}
			boolean isEnterpriseFieldTypePresent = wcEnterpriseField != null;

			// Get WifiConfiguration's internal EnterpriseField fields
			Field wcefEap = null;
			Field wcefIdentity = null;
			Field wcefPassword = null;
			Field wcefPhase2 = null;
			// Each public field is matched by exact name; the four found here hold EnterpriseField
			// objects on the configuration.
			Field[] wcefFields = WifiConfiguration.class.getFields();
			for (Field wcefField : wcefFields) {
				if (wcefField.getName().equals(INT_EAP)) {
					wcefEap = wcefField;
				} else if (wcefField.getName().equals(INT_IDENTITY)) {
					wcefIdentity = wcefField;
				} else if (wcefField.getName().equals(INT_PASSWORD)) {
					wcefPassword = wcefField;
				} else if (wcefField.getName().equals(INT_PHASE2)) {
					wcefPhase2 = wcefField;
				}
			}

			// Get WifiConfiguration's EnterpriseField setValue() method
			Method wcefSetValue = null;
			if (isEnterpriseFieldTypePresent) {
				// If several public methods are named setValue, the last one returned is kept.
				for (Method m : wcEnterpriseField.getMethods()) {
					if (m.getName().trim().equals("setValue")) {
						wcefSetValue = m;
					}
				}
			}

			// Set WifiConfiguration's EAPField values
			if (isEnterpriseFieldTypePresent) {
				// Reads this config's EnterpriseField object and calls setValue on it with the
				// string from the settings.
				wcefSetValue.invoke(wcefEap.get(config), eapType);
			}
			if (isEnterpriseFieldTypePresent) {
				wcefSetValue.invoke(wcefPhase2.get(config), phase2Type);
			}
			if (isEnterpriseFieldTypePresent) {
				wcefSetValue.invoke(wcefIdentity.get(config), identity);
			}
			if (isEnterpriseFieldTypePresent) {
				wcefSetValue.invoke(wcefPassword.get(config), password);
			}

		} catch (Exception e) {
			logger.error("setupEAPSecurity() failed", e);
			throw new IllegalStateException("setupEAPSecurity() failed", e);
		}
	}

	/******************************************************************************
	 * WPA
	 *****************************************************************************/
	private static void configureWpa(final WifiConfiguration config, final String password) {
		config.allowedGroupCiphers.set(GroupCipher.TKIP);
		config.allowedGroupCiphers.set(GroupCipher.CCMP);
		config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
		if (!TextUtils.isEmpty(password)) {
			config.preSharedKey = StringUtils.convertToQuotedString(password);
		}
	}

	/******************************************************************************
	 * WEP
	 *****************************************************************************/
	private static void configureWep(final WifiConfiguration config, final String password) {
		// A null or empty password leaves wepKeys[0] untouched, but key slot 0 is still chosen for
		// transmit and both open and shared authentication are allowed.
		if (!TextUtils.isEmpty(password)) {
			config.wepKeys[0] = WifiUtils.getWepKey(password);
		}
		config.wepTxKeyIndex = 0;
		config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
		config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
		config.allowedKeyManagement.set(KeyMgmt.NONE);
		config.allowedGroupCiphers.set(GroupCipher.WEP40);
		config.allowedGroupCiphers.set(GroupCipher.WEP104);
	}
}
