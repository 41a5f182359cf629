/*
 * Copies a fixed set of connection settings between the settings storage and an Android Bundle in
 * both directions: getConnectionSettings reads each stored value into a bundle, and
 * storeConnectionSettings writes a bundle's values back into storage. Both directions use the same
 * nine storage keys, and each bundle entry is keyed by the storage key's getKey() string, so a
 * bundle produced by one can be fed to the other. Empty or missing values are skipped with a log
 * entry rather than stored or copied.
 */
package net.quaritor.mobicontrol.agent;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.AuthenticationInfo;
import net.quaritor.mobicontrol.util.Assert;

public class ConnectionInformationStorage {

    private final SettingsStorage storage;
    private final Logger logger;

    @Inject
    public ConnectionInformationStorage(Logger logger, SettingsStorage storage) {
        this.storage=storage;
        this.logger=logger;
    }

    /**
     * Builds a fresh bundle on every call; a key whose stored value is null or empty is left out,
     * so callers must treat each entry as optional.
     */
    public Bundle getConnectionSettings(){
        final Bundle bundle = new Bundle();

        addToBundle(storage, Constants.FULL_UUID, bundle);

        addToBundle(storage, Constants.FULL_DEPLOYSVR1, bundle);
        addToBundle(storage, Constants.FULL_DEPLOYSVR2, bundle);
        addToBundle(storage, Constants.FULL_SITE_NAME, bundle);
        addToBundle(storage, Constants.FULL_DEVICE_CLASS, bundle);
        addToBundle(storage, Constants.FULL_DEVICE_ID, bundle);
        addToBundle(storage, Constants.FULL_DEVICE_NAME, bundle);

        addToBundle(storage, AuthenticationInfo.FULL_AUTH_TYPE, bundle);
        addToBundle(storage, Constants.FULL_COMM_ROOT_CA_CERT, bundle);


        return bundle;
    }

    public void storeConnectionSettings(Bundle bundle){
        Assert.notNull(bundle,"ConnectionInformationStorage: Bundle should not be null");

        // A non-empty enrollment ID means an enrollment is pending; storing a full connection set
        // clears it first, so anything that checks this key afterwards sees no pending enrollment.
        String strEnrId = storage.getValue(Constants.FULL_ENROLMENT_ID).getString(null);
        if (!TextUtils.isEmpty(strEnrId)) {
            storage.deleteKey(Constants.FULL_ENROLMENT_ID);
        }

        writeToSettings(storage, Constants.FULL_DEPLOYSVR1, bundle);
        writeToSettings(storage, Constants.FULL_DEPLOYSVR2, bundle);
        writeToSettings(storage, Constants.FULL_SITE_NAME, bundle);
        writeToSettings(storage, Constants.FULL_DEVICE_CLASS, bundle);
        writeToSettings(storage, Constants.FULL_DEVICE_ID, bundle);
        writeToSettings(storage, Constants.FULL_UUID, bundle);
        writeToSettings(storage, Constants.FULL_DEVICE_NAME, bundle);
        logger.info("[DeviceConfigHandlerBase]Renaming device to: " + bundle.getString(Constants.FULL_DEVICE_NAME.getKey()));

        writeToSettings(storage, AuthenticationInfo.FULL_AUTH_TYPE, bundle);
        writeToSettings(storage, Constants.FULL_COMM_ROOT_CA_CERT, bundle);
    }

    private void writeToSettings(SettingsStorage storage,final StorageKey key,final Bundle info){
        // Empty or missing bundle entries are logged and skipped, leaving any value already stored
        // under that key unchanged rather than erasing it.
        String value = info.getString(key.getKey());
        if(TextUtils.isEmpty(value)){
            logger.error("Connection information is missing key[%s]",key.toString());
        }else {
            storage.setValue(key, StorageValue.fromString(value));
        }
    }

    private void addToBundle(SettingsStorage storage, StorageKey key, Bundle bundle){
        String value = storage.getValue(key).getString(null);
        if(TextUtils.isEmpty(value)){
            logger.info("Connection information is not full. Ket[%s] is missing in DB",key.toString());
        }else {
            bundle.putString(key.getKey(),value);
        }
    }

}
