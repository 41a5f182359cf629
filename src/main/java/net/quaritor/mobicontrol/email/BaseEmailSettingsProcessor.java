/*
 * Reconciles native email accounts with the account settings read from storage. apply() reads all
 * settings, drops notifications for unconfigured accounts, and removes mapped accounts missing
 * from the new or previous settings. It then maps existing unmapped native accounts, updates every
 * mapped account, and queues a pending notification for each setting still unmapped. Bus messages
 * on the processor destination apply or cancel one account using credentials supplied by the user,
 * and agentWipe removes every mapped account. accountSettingsMap is shared state: apply and the
 * message handler replace it, and the update step removes entries so that the create step sees
 * only what remains. Subclasses supply the native create, update, delete and lookup operations.
 */
package net.quaritor.mobicontrol.email;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.exchange.BaseOrderedFeatureProcessor;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Contains methods common to all EmailSettingsProcessor implementations
 */
@SubscribeTo(destinations = { "net.quaritor.mobicontrol.email.Processor", "net.quaritor.mobicontrol.agentWipe" })
@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
public abstract class BaseEmailSettingsProcessor extends BaseOrderedFeatureProcessor implements MessageListener {

    /**
     * Constant used when no valid id is found.
     */
    protected static final long NATIVE_BAD_ACC_ID = -1L;

    /**
     * Constant used when no valid account is found.
     */
    protected static final String BAD_ACC_ID = "BAD_ACCOUNT";

    // Deleted when the user cancels a configuration; the log message says this invalidates the
    // policy.
    private static final StorageKey EAS_INFO_KEY = StorageKey.forSectionAndKey("Info", "EasID");

    // Account type codes passed to mapping-storage lookups. They are the same letters that the
    // convert methods map to imap and pop.
    public static final String[] EMAIL_TYPES = {"I", "P"};

    private final EmailPolicyNotificationManager notificationManager;
    private final EmailAccountIdMappingStorage mappingStorage;
    private final EmailAccountSettingsReader settingsReader;
    private final MessageBus messageBus;
    private final Context context;
    private final Logger logger;

    // Current settings keyed by MobiControl id. It is null until the first apply or
    // apply_configuration message. During apply, the update step removes every mapped id, so
    // afterwards it holds only unmapped settings.
    private Map<String, EmailAccountSettings> accountSettingsMap;
    // Snapshot of the previous map, used only inside apply and cleared at its end. Because the
    // update step removed mapped ids from the previous map, the snapshot holds only settings that
    // were left unmapped last time.
    private Map<String, EmailAccountSettings> accountSettingsOld;

    @Inject
    public BaseEmailSettingsProcessor(EmailAccountIdMappingStorage mappingStorage,
                                      EmailPolicyNotificationManager notificationManager,
                                      EmailAccountSettingsReader settingsReader,
                                      MessageBus bus,
                                      Context context,
                                      Logger logger) {
        Assert.notNull(mappingStorage);
        Assert.notNull(context);
        Assert.notNull(settingsReader);
        Assert.notNull(logger);
        Assert.notNull(bus);
        Assert.notNull(notificationManager);
        this.notificationManager = notificationManager;
        this.mappingStorage = mappingStorage;
        this.settingsReader = settingsReader;
        this.messageBus = bus;
        this.context = context;
        this.logger = logger;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected Context getContext() {
        return context;
    }

    protected MessageBus getMessageBus() {
        return messageBus;
    }

    protected EmailAccountIdMappingStorage getMappingStorage() {
        return mappingStorage;
    }

    // Read-only view of the map object current at call time. Collections.unmodifiableMap throws
    // NullPointerException if no settings have been read yet.
    public Map<String, EmailAccountSettings> getAccountSettingsMap() {
        return Collections.unmodifiableMap(accountSettingsMap);
    }

    public EmailPolicyNotificationManager getNotificationManager() {
        return notificationManager;
    }

    @Override
    public void apply() throws FeatureProcessorException {
        logger.info("[%s][apply] started", getTag());
        // The snapshot is taken before readAll replaces the field, because
        // handleApplyRemoveAccount compares the old entries with the new map.
        accountSettingsOld = accountSettingsMap != null ? new HashMap<>(accountSettingsMap) : null;
        FeatureProcessorException failure = null;
        try {
            accountSettingsMap = settingsReader.readAll();

            // Empty settings remove every email notification. Otherwise only notifications whose
            // id is absent from the new settings are removed.
            if (accountSettingsMap.isEmpty()) {
                logger.warn("[%s][apply] *** No settings available ***", getTag());
                notificationManager.removeAllNotifications(PendingActionType.EMAIL);
            } else {
                removeZombieNotifications();
            }

            // Order matters. Removal runs first so that deleted accounts are not updated. Mapping
            // existing native accounts runs before the update step, so those accounts are updated
            // rather than queued for creation. The update step removes mapped ids before the
            // create step reads the map.
            handleApplyRemoveAccount();

            prepareExistingAccountsForUpdate();
            handleApplyUpdateAccount();
            handleApplyCreateAccount();
        } catch (Exception e) {
            logger.error("[%s][apply] Failed applying settings, err=%s", getTag(), e);
            failure = new FeatureProcessorException(null, "Failed applying e-mail settings", e);
        }
        if (accountSettingsOld != null) {
            accountSettingsOld.clear();
        }
        if (accountSettingsMap != null) {
            // By this point the update step has removed mapped ids from the map, so this pass also
            // drops pending notifications for accounts that are now mapped. Adds queued by the
            // create step are processed later on the main thread and may not be in the store yet.
            removeZombieNotifications();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /*
    * Removes pending email notifications whose account is no longer
    * present in the current account settings.
    */
    private void removeZombieNotifications() {
        List<PendingAction> pendingActions = notificationManager.enumEmailPendingActions(PendingActionType.EMAIL);
        for (PendingAction pendingAction : pendingActions) {
            String id = pendingAction.getId();
            // Pending actions with a null id are skipped.
            if (id != null && accountSettingsMap.get(id) == null) {
                logger.warn("[%s][apply] Removing stale messagebus {id=%s}", getTag(), id);
                notificationManager.removeNotification(id);
            }
        }
    }

    private void handleApplyRemoveAccount() {
        List<EmailAccountIdMapping> mappingIds = mappingStorage.getPairsForAccountType(EMAIL_TYPES);
        for (Iterator<EmailAccountIdMapping> iterator = mappingIds.iterator(); iterator.hasNext(); ) {
            EmailAccountIdMapping accountIdMapping = iterator.next();
            String settingsId = accountIdMapping.getMobiControlId();
            if (!accountSettingsMap.containsKey(settingsId)) {
                handleApplyRemoveAccountInternal(accountIdMapping, settingsId);
            }
        }

        // Second pass: previous settings that are missing now. If no mapping exists for one, only
        // its notification is removed.
        if (accountSettingsOld != null) {
            // Also remove accounts from the previous settings that are no longer present
            for (Iterator<Map.Entry<String, EmailAccountSettings>> iterator = accountSettingsOld.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, EmailAccountSettings> accountSettingsEntry = iterator.next();
                EmailAccountSettings accountSettings = accountSettingsEntry.getValue();
                if (accountSettings != null && !accountSettingsMap.containsKey(accountSettings.getId())) {
                    handleApplyRemoveAccountInternal(mappingStorage.getAccountMapping(accountSettings.getId()), accountSettings.getId());
                }
            }
        }
    }

    /*
     * Deletes all email account data from the mapping storage and native store
     * (used if agent settings are wiped)
	 */
    private void internalWipe() {
        // An empty map makes every mapped account, and every entry in a non-null previous
        // snapshot, look removed.
        this.accountSettingsMap = Collections.emptyMap();
        handleApplyRemoveAccount();
    }

    private void handleApplyRemoveAccountInternal(EmailAccountIdMapping accountIdMapping, String settingsId) {
        logger.info("[%s][apply] Removing account {id=%s} ..", getTag(), settingsId);
        notificationManager.removeNotification(settingsId);
        // The notification is removed even when there is no mapping to delete.
        if (accountIdMapping != null) {
            handleDeleteAccount(accountIdMapping, true);
        }
    }

    private void prepareExistingAccountsForUpdate() {
        for (Map.Entry<String, EmailAccountSettings> accountEntry : accountSettingsMap.entrySet()) {
            EmailAccountIdMapping mapping = mappingStorage.getAccountMapping(accountEntry.getValue().getId());
            // A native account that already exists but has no mapping is adopted. A mapping is
            // stored with its native id, so the update step updates it instead of queuing a
            // creation notification.
            if (emailAccountExists(context, accountEntry.getValue()) && mapping == null) {
                EmailAccountIdMapping tempMapping = createNewMappingFor(accountEntry.getValue(), getNativeAccountId(context, accountEntry.getValue()));
                mappingStorage.storeOrUpdate(tempMapping);
            }
        }
    }

    private void handleApplyUpdateAccount() {
        Collection<EmailAccountIdMapping> mappingCollection = mappingStorage.getPairsForAccountType(EMAIL_TYPES);

        for (EmailAccountIdMapping accountIdMapping : mappingCollection) {
            logger.info("[%s][apply] Updating account {id=%s} ..", getTag(), accountIdMapping.getMobiControlId());
            // Only mappings whose id has settings are updated. The id is removed from the map
            // either way.
            handleUpdateAccount(accountIdMapping);
            // mapped accounts are not created again in the next step
            accountSettingsMap.remove(accountIdMapping.getMobiControlId());
        }
    }

    private void handleApplyCreateAccount() {
        // Every setting left after the update step has no mapping, so each one gets a pending
        // notification for the user to complete. Null values are skipped.
        LinkedList<String> keys = new LinkedList<>(accountSettingsMap.keySet());
        for (String key : keys) {
            EmailAccountSettings accountSettings = accountSettingsMap.get(key);
            if (accountSettings != null) {
                if (TextUtils.isEmpty(accountSettings.getAddress())) {
                    // An empty address is first passed to the subclass hook, which may fill it in.
                    populateEmailAddress(accountSettings);
                }
                logger.info("[%s][apply] Creating pending account {id=%s} ..", getTag(), accountSettings.getId());
                notificationManager.addNotification(accountSettings);
            }
        }
    }

    protected void populateEmailAddress(EmailAccountSettings accountSettings) {
        // optional method
    }

    @Override
    public void wipe() throws FeatureProcessorException {
        // NOP
        logger.debug("[%s][wipe] - NOP", getTag());
    }

    @Override
    public int getPriority() {
        return 20;
    }

    @Override
    public void receive(Message message) throws MessageListenerException {
        // Only the two subscribed destinations are handled; any other message is ignored.
        if (message.isSameDestination("net.quaritor.mobicontrol.email.Processor")) {
            processEmailSettings(message);
        } else if (message.isSameDestination("net.quaritor.mobicontrol.agentWipe")) {
            internalWipe();
        }
    }

    private void processEmailSettings(Message message) {
        logger.info("[%s][receive] message: %s", getTag(), message);
        if (message.isSameAction("apply_configuration")) {
            // apply_configuration: settings are re-read into the field, replacing whatever apply
            // left there. The supplied user name and password are set for both incoming and
            // outgoing servers.
            String emailSettingsId = message.getExtraData().getString("emailSettingsId");
            String emailPassword = message.getExtraData().getString("emailPassword");
            String emailUserName = message.getExtraData().getString("emailUserName");
            String emailAddress = message.getExtraData().getString("emailAddress");
            accountSettingsMap = settingsReader.readAll();
            EmailAccountSettings accountSettings = accountSettingsMap.get(emailSettingsId);
            if (accountSettings != null) {
                accountSettings.setAddress(emailAddress);
                accountSettings.setInPassword(emailPassword);
                accountSettings.setInUser(emailUserName);
                accountSettings.setOutPassword(emailPassword);
                accountSettings.setOutUser(emailUserName);

                String accountId = createAccount(accountSettings);

                onCreateAccountResult(accountSettings, accountId,
                        !accountId.equals(BAD_ACC_ID));
                // The created id is dropped from the current map, the same way the update step
                // drops mapped ids.
                accountSettingsMap.remove(accountSettings.getId());
            } else {
                // The address is masked as *** in the log.
                logger.warn("[%s] No account settings found for {emailSettingsId=%s, emailAddress=%s}", getTag(), emailSettingsId, "***");
            }
        } else if (message.isSameAction("cancel_configuration")) {
            String emailSettingsId = message.getExtraData().getString("emailSettingsId");
            String emailAddress = message.getExtraData().getString("emailAddress");
            // cancel_configuration: the cancellation is reported to the deployment server, then
            // the stored EAS info key is deleted.
            sendUserCancelledToDS(emailSettingsId, emailAddress);

            logger.debug("[%s] Removing info key to invalidate policy", getTag());
            settingsReader.getStorage().deleteKey(EAS_INFO_KEY);
        }
    }

    private void handleUpdateAccount(EmailAccountIdMapping accountIdMapping) {
        EmailAccountSettings accountSettings = accountSettingsMap.get(accountIdMapping.getMobiControlId());
        if (accountSettings != null) {
            logger.debug("[%s] Updating account for %s", getTag(), accountIdMapping.getNativeId());
            updateAccount(accountIdMapping, accountSettings);
        }
    }

    private void handleDeleteAccount(EmailAccountIdMapping accountIdMapping,
                                     boolean deleteNativeAccount) {
        // The if below only matters if Assert.notNull does not throw for null.
        Assert.notNull(accountIdMapping, "accountIdMapping parameter can't be null.");

        if (accountIdMapping != null) {
            try {
                if (deleteNativeAccount) {
                    String nativeAccountId = accountIdMapping.getNativeId();
                    deleteAccount(nativeAccountId);

                    logger.warn("[%s] Deleted account for %s", getTag(),
                            accountIdMapping.getNativeId());
                }

                // Reached only if the native delete did not throw. A failed native delete
                // therefore keeps the mapping, and the exception is logged, not rethrown.
                mappingStorage.delete(accountIdMapping);

                logger.warn("[%s] Deleted account mapping for %s", getTag(),
                        accountIdMapping.getNativeId());

            } catch (Exception e) {
                logger.error("[%s] Error handling account {%s} delete, err=%s", getTag(), accountIdMapping.getMobiControlId(), e);
            }
        }
    }

    /**
     * Use this method for handling delete only on internal accountIdMapping.
     * It can delete data only in accountIdMapping table.
     * Without deleting the native account data.
     */
    protected void handleDeleteAccountMappingStorage(String nativeAccountId) {
        // Nothing happens if no mapping has this native id. Otherwise only the mapping is deleted,
        // and the native account is kept.
        EmailAccountIdMapping accountIdMapping = mappingStorage.getMappingByNativeId(nativeAccountId);
        if (accountIdMapping != null) {
            handleDeleteAccount(accountIdMapping, false);
        }
    }

    protected static int convertDSAccountTypeToNumeric(String type) {
        int accountType = 0;

        if ("I".equalsIgnoreCase(type) || "imap".equalsIgnoreCase(type)) {
            accountType = 2;
        } else if ("P".equalsIgnoreCase(type) || "pop".equalsIgnoreCase(type)) {
            accountType = 1;
        }

        return accountType;
    }

    protected static String convertDSAccountTypeToProtocol(String type) {
        String protocol = "unknown";

        if ("I".equalsIgnoreCase(type) || "imap".equalsIgnoreCase(type)) {
            protocol = "imap";
        } else if ("P".equalsIgnoreCase(type) || "pop".equalsIgnoreCase(type)) {
            protocol = "pop3";
        }

        return protocol;
    }

    /**
     * Create account settings using privileged access to the native email storage.
     *
     * @param accountSettings settings for the account.
     * @return id of the created account, or {@link #BAD_ACC_ID} on failure.
     */
    protected abstract String createAccount(EmailAccountSettings accountSettings);

    /**
     * Update account settings using privileged access to the native email storage.
     *
     * @param accountIdMapping mapping between the MobiControl and the native account ids
     * @param accountSettings  settings for the account.
     */
    protected abstract void updateAccount(EmailAccountIdMapping accountIdMapping, EmailAccountSettings accountSettings);

    /**
     * Deletes a mailbox using the specified ID from the native mailbox storage.
     *
     * @param nativeAccountId account id in the native email storage.
     */
    protected abstract void deleteAccount(String nativeAccountId);

    protected abstract EmailAccountIdMapping createNewMappingFor(EmailAccountSettings accountSettings,
                                                                 String nativeAccountId);

    protected abstract void onCreateAccountResult(EmailAccountSettings accountSettings,
                                                  String accountId, boolean success);

    /**
     * Gets id of the mailbox with the specified email address.
     *
     * @param context         The context this request is being processed in.
     * @param accountSettings Structure holding the user defined account settings necessary for create account operation (but not containing user credentials).
     * @return the native account id
     */
    public abstract String getNativeAccountId(Context context, EmailAccountSettings accountSettings);

    /**
     * Returns a value indicating whether the account with the specified email address exists in the native email storage.
     *
     * @param context         The context this request is being processed in
     * @param accountSettings Contains information about the user defined account settings necessary for the checking operation (excluding user credentials)
     * @return True if the account does exist; false otherwise
     */
    public abstract boolean emailAccountExists(Context context, EmailAccountSettings accountSettings);

    protected abstract boolean redirectCreateToUpdate(EmailAccountSettings accountSettings);

    protected void sendUserCancelledToDS(String emailSettingsId, String emailAddress) {
        // The suffix has the form " {<address>;<settings id>}" and is appended to the localized
        // user-cancelled message.
        String suffix = " {" + emailAddress + ";" + emailSettingsId + "}";
        String msg = context.getString(EmailReportHelper.getUserCanceledError("email")) + suffix;
        // Sent as an ERROR-level device-error event log message through the bus's silent send.
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(msg, McEvent.DEVICE_ERROR, LogLevel.ERROR));
    }

    protected abstract void sendConfigErrorToDS(int errorCode, EmailAccountType type, int accountType);

    private String getTag() {
        // The runtime subclass name, so log lines show which implementation wrote them.
        return this.getClass().getSimpleName();
    }

}
