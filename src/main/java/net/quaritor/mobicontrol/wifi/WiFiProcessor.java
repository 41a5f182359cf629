package net.quaritor.mobicontrol.wifi;

import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

/**
 * Applies the Wi-Fi profiles of the configuration: new networks are added, known ones updated, and
 * the ones added by an earlier apply but no longer sent (or all of them, when the configuration asks
 * to remove all) are removed. Wipe and admin mode's rollback remove every profile it added; only the
 * feature "wipe" also clears the stored profiles, so that the apply back in user mode restores them.
 */
public class WiFiProcessor extends BaseNotifiableFeatureProcessor {

    private final WiFiManager wifiManager;
    private final WifiSettingsStorage storage;
    private final Logger logger;

    @Inject
    public WiFiProcessor(final AdminContext adminContext, final WiFiManager wifiManager,
                         final WifiSettingsStorage storage, final Logger logger) {
        super(adminContext);
        this.wifiManager = wifiManager;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    protected void doApply() throws FeatureProcessorException {
        final List<String> previous = storage.readSSIDList();
        final List<String> current = new LinkedList<String>();
        final boolean removeAll = storage.shouldRemoveAll();
        if (removeAll) {
            for (String ssid : previous) {
                wifiManager.deleteWifiAccessPoint(ssid);
            }
        }
        final int count = storage.size();
        for (int index = 0; index < count; index++) {
            final WifiSettings settings = storage.get(index);
            if (!BaseWifiConfigurationHelper.isValidWifiSettings(settings)) {
                logger.warn("[WiFiProcessor][doApply] skipping invalid profile %s", index);
                continue;
            }
            final int networkId = wifiManager.getConfiguredWifiNetId(settings.getSsid());
            if (networkId >= 0) {
                wifiManager.updateWifiAccessPoint(settings, networkId);
            } else {
                wifiManager.addWifiAccessPoint(settings);
            }
            current.add(settings.getSsid());
        }
        for (String ssid : previous) {
            if (!removeAll && !current.contains(ssid)) {
                wifiManager.deleteWifiAccessPoint(ssid);
            }
        }
        storage.storeSSIDList(current);
    }

    @Override
    protected void doWipe() throws FeatureProcessorException {
        for (String ssid : storage.readSSIDList()) {
            wifiManager.deleteWifiAccessPoint(ssid);
        }
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        super.receive(message);
        if (message.isSameDestination(FEATURE_DESTINATION) && message.isSameAction(WIPE)) {
            storage.clear();
        }
    }
}
