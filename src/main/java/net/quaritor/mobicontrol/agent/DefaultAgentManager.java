/*
 * Manages the agent's persisted configuration state on top of the settings storage: enrollment and
 * trial flags, user name, debug mode, whether configuration was received, and whether the device
 * counts as configured. On the post-startup message it clears the in-memory password, moves any
 * root CA certificate from settings into the local key store, and, if the device is not yet
 * configured, loads settings from an external setup file through McSetupFinder. Loading wipes the
 * configuration through resetConfiguration, which keeps a few named sections and clears the email
 * mapping and stored messages, then writes every setup entry into storage. Root CA certificates
 * arrive as hex strings and are decoded before going to the key store.
 */
package net.quaritor.mobicontrol.agent;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.security.KeyStoreException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.backup.BackupRestore;
import net.quaritor.mobicontrol.email.EmailAccountIdMappingStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.messagecenter.MessageStorage;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.tnc.TcStorage;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.KeyValueString;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.ssl.LocalKeyStore;

@SubscribeTo(destinations = {"net.quaritor.mobicontrol.agentWipe", "net.quaritor.mobicontrol.lifecycle.post_startup"})
public class DefaultAgentManager implements AgentManager, MessageListener {
    private final LocalKeyStore localKeyStore;
    private final SettingsStorage storage;
    // Held only in memory; it is set at construction, so it reports the time this instance was
    // created until setLogonTime is called again.
    private long logonTime;
    // Kept only in memory, never written to storage, and reset to an empty string on each
    // post-startup message.
    private String userPassword;
    private final BackupRestore backupRestore;
    private final EmailAccountIdMappingStorage mappingStorage;
    private final String agentPackageName;
    private final Logger logger;
    private final McSetupFinder mcSetupFinder;

    private final MessageStorage messageStorage;

    // sections that needs to be preserved even if we drop the database
    @VisibleForTesting static final String[] SECTIONS_TO_PRESERVE = new String[]{"GCM",
            "_private", "Logging", "FirstTimeEnroll"};

    @VisibleForTesting static final StorageKey DEPLOYMENT_SERVER_KEY = StorageKey.forSectionAndKey("Connection", "DeploySvr1");
    @VisibleForTesting static final StorageKey SITE_KEY = StorageKey.forSectionAndKey("Info", "SiteName");
    @VisibleForTesting static final StorageKey DEVICE_CLASS_KEY = StorageKey.forSectionAndKey("Device", "DeviceClass");

    public static final StorageKey FULL_AGENT_NAME = new StorageKey("Info", "AgentName");

    @VisibleForTesting static final StorageKey USER_NAME_KEY = StorageKey.forSectionAndKey("_private", "UserName");
    @VisibleForTesting static final StorageKey DEBUG_MODE_KEY = StorageKey.forSectionAndKey("Logging", "InternalMode");
    @VisibleForTesting static final StorageKey DEVICE_READY_FOR_CONFIG_KEY = StorageKey.forSectionAndKey("_private", "configReady");
    @VisibleForTesting static final StorageKey ACTIVATION_STATE_KEY = StorageKey.forSectionAndKey("Activation", "State");

    static final StorageKey FIRST_TIME_ENROLLMENT = StorageKey.forSectionAndKey("FirstTimeEnroll","1");
    public static final StorageKey CONNECTION_TIMEOUT_AD = new StorageKey("Connection","ADAuthenticationTimeOut");

    @Inject
    public DefaultAgentManager(final SettingsStorage simpleSettingsStorage,
            final IniFileSettingsReader iniFileSettingsReader, final BackupRestore backupRestore,
            final EmailAccountIdMappingStorage mappingStorage, final @Agent String agentPackageName,
            final Logger logger, final LocalKeyStore localKeyStore, final Context context, final McSetupFinder mcSetpFind, final MessageStorage messageStorage){
        Assert.notNull(simpleSettingsStorage, "settingsStorage parameter can't be null.");
        Assert.notNull(iniFileSettingsReader, "iniFileSettingsReader parameter can't be null.");
        Assert.notNull(backupRestore, "backupRestore parameter can't be null.");
        Assert.notNull(mappingStorage, "mappingStorage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(mcSetpFind, "mcSetpFind parameter can't be null.");
        Assert.notNull(messageStorage, "messageStorage parameter can't be null");

        this.mcSetupFinder = mcSetpFind;
        this.localKeyStore = localKeyStore;
        this.agentPackageName = agentPackageName;
        this.logger = logger;
        this.backupRestore = backupRestore;
        this.storage = simpleSettingsStorage;
        this.mappingStorage = mappingStorage;
        this.messageStorage = messageStorage;
        setLogonTime();
    }


    @Override
    public void resetConfiguration(){
        logger.debug("[reset] resetConfiguration start");

        // These keys are deleted before the preserved sections are captured so they cannot be
        // carried through the reset; configReady, for one, lives in the preserved _private section
        // and would otherwise survive.
        storage.deleteKey(DEVICE_READY_FOR_CONFIG_KEY);
        storage.deleteKey(TcStorage.TC_AGENT_STATE);
        storage.deleteKey(TcStorage.TC_MAIN_VISIBLE);

        final Set<SettingsStorageSection> sectionsToPreserve = getStoredSections();

        // Order matters: the snapshot must be taken before clearAll, since afterwards the
        // preserved sections are gone too.
        storage.clearAll();

        restoreSections(sectionsToPreserve);

        mappingStorage.clear();

        messageStorage.deleteAll();

        logger.debug("[reset] resetConfiguration end");
    }

    @Override
    public boolean isEnrollmentPending() {
        final String strEnrId = storage.getValue(Constants.FULL_ENROLMENT_ID).getString(null);
        return !TextUtils.isEmpty(strEnrId);
    }

    @Override
    public boolean isTrialMode() {
        // A missing activation state reads as 0, so a device with no activation record counts as
        // trial.
        final int trial = storage.getValue(ACTIVATION_STATE_KEY).getInteger(0);
        return trial == 0;
    }

    @Override
    public boolean isFirstTimeEnrollment() {
        // Defaults to 1, so the flag is true until clearFirstTimeEnrollment writes 0; its section
        // is preserved across resets, so a reset does not make it true again.
        return storage.getValue(FIRST_TIME_ENROLLMENT).getInteger(1) == 1;
    }

    @Override
    public void clearFirstTimeEnrollment(){
        storage.setValue(FIRST_TIME_ENROLLMENT, StorageValue.fromInt(0));
    }

    @Override
    public int getConnectionTimeoutAD(int defaultTimeoutAD) {
        return storage.getValue(CONNECTION_TIMEOUT_AD).getInteger(defaultTimeoutAD);
    }

    @Override public boolean isConfigured() {
        final String strServer = storage.getValue(DEPLOYMENT_SERVER_KEY).getString(null);
        final String strSiteName = storage.getValue(SITE_KEY).getString(null);
        final String strDeviceClass = storage.getValue(DEVICE_CLASS_KEY).getString(null);
        final String strAgentName = storage.getValue(FULL_AGENT_NAME).getString(null);


        final boolean isServerAndSiteNameGood = !TextUtils.isEmpty(strServer) && !TextUtils.isEmpty(strSiteName);
        final boolean isAgentNameOrDeviceClassGood = !TextUtils.isEmpty(strAgentName) || !TextUtils.isEmpty(strDeviceClass);

        logger.debug("[AgentManager.isConfigured]strServer: "+strServer
                        + " Sitename: "+ strSiteName
                        + " DeviceClass: "+ strDeviceClass
                        +" AgentName:"+ strAgentName
                        +" Isserverandsitenamegood: "+isServerAndSiteNameGood
                        +" isAgentNameOrDeviceClassGood: "+ isAgentNameOrDeviceClassGood);
        // Equivalent to both conditions holding: server and site name must be set, plus at least
        // one of agent name or device class. Example: server and site set, device class empty,
        // agent name set gives true; drop the site name and it gives false.
        return !(!isServerAndSiteNameGood || !isAgentNameOrDeviceClassGood);
    }

    private void restoreSections(Set<SettingsStorageSection> sectionListToRestore) {
        for(SettingsStorageSection section : sectionListToRestore){
            storage.setSection(section);
        }
    }

    private Set<SettingsStorageSection> getStoredSections() {
        final Set<SettingsStorageSection> sectionsStore = new HashSet<>();
        for(String sectionName : SECTIONS_TO_PRESERVE) {
            SettingsStorageSection section = storage.getSection(sectionName);
            sectionsStore.add(section);
        }
        return sectionsStore;
    }

    @Override
    public void loadConfigurationFromExternalStorage() {
        final KeyValueString settings = mcSetupFinder.readMcSetup();
        // With no setup entries nothing is reset, so the existing configuration stays intact.
        if(settings == null || settings.size() == 0) {
            return;
        }

        // Everything outside the preserved sections is cleared before the setup values are
        // written, so the result reflects the setup file rather than a merge with old settings.
        resetConfiguration();

        // The comm root CA key takes precedence; the device root CA key is read only when the
        // first is empty.
        String rootCa = settings.getString(Constants.FULL_COMM_ROOT_CA_CERT.toKeyString());
        if (TextUtils.isEmpty(rootCa)) {
            rootCa = settings.getString(Constants.FULL_DEVICE_ROOT_CA_KEY.toKeyString());
        }

        if (!TextUtils.isEmpty(rootCa)) {
            // The root CA cert goes to the local key store rather than the settings.
            settings.remove(Constants.FULL_DEVICE_ROOT_CA_KEY.toKeyString());
        }

        for (Map.Entry<String, Object> item : settings.getHashtable().entrySet()) {

            String name = item.getKey();
            Object val = item.getValue();

            // Each entry name is parsed into a storage key, and its value is stored as its
            // toString text.
            storage.setValue(StorageKey.fromString(name), StorageValue.fromString(val.toString()));
        }

        // After the settings: the key store's password comes from the site name and device class.
        if (!TextUtils.isEmpty(rootCa)) {
            updateLocalKeyStore(rootCa);
        }
    }

    // Decodes the hex string into bytes for the key store; a KeyStoreException is logged and
    // swallowed, so callers carry on as if the store succeeded.
    private void updateLocalKeyStore(String rootCa) {
        try {
            localKeyStore.storeRootCert(StringUtils.hexToByteArray(rootCa));
        } catch (KeyStoreException e) {
            logger.error("Exception", e);
        }
    }

    @Override
    public void attemptDatabaseRestore() {
        // Matches, case-insensitively and anywhere in the package name, either of the two brand
        // words followed somewhere later by "installer"; a name with "installer" but no brand word
        // before it does not match. A match returns without starting the restore service.
        final Pattern pattern = Pattern.compile("(?i)((.*mobicontrol)|(.*honeywell))(.*(installer).*)"); // "(?i)" flag makes pattern case insensitive
        final Matcher matcher = pattern.matcher(agentPackageName);

        if (matcher.find()) {
            return;
        }

        // Start the full restore intent.
        backupRestore.startRestoreService();
    }

    @Override public String getUserName() {
        // Returns an empty string, not null, when no user name is stored.
        return storage.getValue(USER_NAME_KEY).getString("");
    }

    @Override public void setUserName(String userName) {
        storage.setValue(USER_NAME_KEY, StorageValue.fromString(userName));
    }

    @Override public void setLogonTime() {
        logonTime = System.currentTimeMillis();
    }

    @Override public long getLogonTime() {
        return logonTime;
    }

    @Override public boolean isDebugVersion() {
        return storage.getValue(DEBUG_MODE_KEY).getBoolean(false);
    }

    @Override public String getUserPassword() {
        return userPassword;
    }

    @Override public void setUserPassword(String password) {
        userPassword = password;
    }

    @Override public void setDebugVersion(boolean enabled) {
        storage.setValue(DEBUG_MODE_KEY, StorageValue.fromBoolean(enabled));
    }

    @Override
    public void setConfigReceived(boolean hasConfigReceived) {
        storage.setValue(DEVICE_READY_FOR_CONFIG_KEY, StorageValue.fromBoolean(hasConfigReceived));
    }

    @Override
    public boolean isConfigReceived() {
        // False until setConfigReceived(true) is called; a reset removes the key, so it reads
        // false again after resetConfiguration.
        return storage.getValue(DEVICE_READY_FOR_CONFIG_KEY).getBoolean(false);
    }

    // Acts only on the post-startup destination. The root cert is imported before the configured
    // check, so a certificate left in settings is moved to the key store on every startup.
    // Config-received is set only when loading from external storage actually leaves the device
    // configured.
    @Override public void receive(Message message) throws MessageListenerException {
        if (message.isSameDestination("net.quaritor.mobicontrol.lifecycle.post_startup")) {
            setUserPassword(""); // log in password needs to be cleared upon agent startup

            importRootCertFromDatabase();

            if (!isConfigured()) {
                loadConfigurationFromExternalStorage();

                if (isConfigured()) {
                    setConfigReceived(true);
                }
            }
        }
    }

    @Override public void importRootCertFromDatabase() {
        // Moves the certificate out of settings: the key is deleted and the hex value handed to
        // the key store, so a later call finds nothing to import.
        final String rootCa = storage.getValue(Constants.FULL_COMM_ROOT_CA_CERT).getString(null);
        if (!TextUtils.isEmpty(rootCa)) {
            storage.deleteKey(Constants.FULL_COMM_ROOT_CA_CERT);
            updateLocalKeyStore(rootCa);
        }
    }
}
