/*
 * Creates, updates and deletes IMAP/POP3 e-mail accounts as AccountManager accounts of type
 * com.android.email, naming each account by its e-mail address so that the address serves as the
 * native id. The overridden hooks store the incoming password as the account password and the
 * server and user fields as user data. Once a create succeeds, they record a mapping from the
 * server's account id to the address. Messages to the feature destination are handled here, where
 * only "apply" acts, and all other destinations go to the base class.
 */
package net.quaritor.mobicontrol.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

/**
 * E-mail accounts (IMAP/POP3) kept as device accounts of the e-mail account type through the
 * {@link AccountManager}. The native id of an account is its address. Besides the messages of the
 * base processor, it applies on the feature "apply" message.
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.email.Processor", "net.quaritor.mobicontrol.agentWipe",
        "net.quaritor.mobicontrol.feature"})
public class AccountManagerEmailSettingsProcessor extends BaseEmailSettingsProcessor {

    // Account type under which every account here is added, searched and removed;
    // emailAccountExists sees only accounts of this type.
    static final String ACCOUNT_TYPE = "com.android.email";
    // User-data keys under which toUserData stores the account's settings.
    static final String KEY_PROTOCOL = "protocol";
    static final String KEY_IN_SERVER = "inServer";
    static final String KEY_IN_USER = "inUser";
    static final String KEY_OUT_SERVER = "outServer";
    static final String KEY_OUT_USER = "outUser";

    private final AccountManager accountManager;

    @Inject
    public AccountManagerEmailSettingsProcessor(EmailAccountIdMappingStorage mappingStorage,
                                                EmailPolicyNotificationManager notificationManager,
                                                EmailAccountSettingsReader settingsReader,
                                                MessageBus bus, Context context, Logger logger) {
        super(mappingStorage, notificationManager, settingsReader, bus, context, logger);
        accountManager = AccountManager.get(context);
    }

    @Override
    public void receive(Message message) throws MessageListenerException {
        // The feature destination is consumed here and never reaches super; only its apply action
        // runs anything, and a FeatureProcessorException from apply is rethrown wrapped in a
        // MessageListenerException.
        if (message.isSameDestination("net.quaritor.mobicontrol.feature")) {
            if (message.isSameAction("apply")) {
                try {
                    apply();
                } catch (FeatureProcessorException e) {
                    throw new MessageListenerException(e);
                }
            }
            return;
        }
        super.receive(message);
    }

    @Override
    protected String createAccount(EmailAccountSettings accountSettings) {
        // If an account with this address already exists, the existing account is updated in place
        // and its address is returned as the id, instead of attempting a second add.
        if (redirectCreateToUpdate(accountSettings)) {
            final EmailAccountIdMapping mapping = createNewMappingFor(accountSettings, accountSettings.getAddress());
            updateAccount(mapping, accountSettings);
            return mapping.getNativeId();
        }
        final Account account = new Account(accountSettings.getAddress(), ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account cannot be added, for example when an
        // account with that name and type already exists; a false result becomes BAD_ACC_ID.
        final boolean added = accountManager.addAccountExplicitly(account, accountSettings.getInPassword(), toUserData(accountSettings));
        return added ? account.name : BAD_ACC_ID;
    }

    @Override
    protected void updateAccount(EmailAccountIdMapping accountIdMapping, EmailAccountSettings accountSettings) {
        // The address is the account name, so the mapping's native id rebuilds the same Account
        // handle.
        final Account account = new Account(accountIdMapping.getNativeId(), ACCOUNT_TYPE);
        accountManager.setPassword(account, accountSettings.getInPassword());
        final Bundle userData = toUserData(accountSettings);
        // Only keys present in the new bundle are written; a field that has become null keeps
        // whatever value was stored before, because nothing here removes keys.
        for (String key : userData.keySet()) {
            accountManager.setUserData(account, key, userData.getString(key));
        }
    }

    @Override
    protected void deleteAccount(String nativeAccountId) {
        accountManager.removeAccountExplicitly(new Account(nativeAccountId, ACCOUNT_TYPE));
    }

    @Override
    protected EmailAccountIdMapping createNewMappingFor(EmailAccountSettings accountSettings, String nativeAccountId) {
        return new EmailAccountIdMapping(accountSettings.getId(), nativeAccountId, accountSettings.getType());
    }

    @Override
    protected void onCreateAccountResult(EmailAccountSettings accountSettings, String accountId, boolean success) {
        // On success the mapping from server id to address is stored and the account's pending
        // notification is removed by its settings id; on failure an error event with code -1 goes
        // to the deployment server.
        if (success) {
            getMappingStorage().storeOrUpdate(createNewMappingFor(accountSettings, accountId));
            getNotificationManager().removeNotification(accountSettings.getId());
        } else {
            sendConfigErrorToDS(-1, EmailAccountType.IMAP, convertDSAccountTypeToNumeric(accountSettings.getType()));
        }
    }

    @Override
    public String getNativeAccountId(Context context, EmailAccountSettings accountSettings) {
        // Null means that no device account of this type carries the configured address.
        return emailAccountExists(context, accountSettings) ? accountSettings.getAddress() : null;
    }

    @Override
    public boolean emailAccountExists(Context context, EmailAccountSettings accountSettings) {
        // Linear scan over all accounts of the type, comparing names exactly and case-sensitively;
        // a null address never matches.
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountSettings.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean redirectCreateToUpdate(EmailAccountSettings accountSettings) {
        return emailAccountExists(getContext(), accountSettings);
    }

    @Override
    protected void sendConfigErrorToDS(int errorCode, EmailAccountType type, int accountType) {
        // Reported to the deployment server as a DEVICE_ERROR event-log entry at ERROR level.
        final String message = "E-mail account configuration failed {type=" + type + ", accountType=" + accountType
                + ", error=" + errorCode + "}";
        getMessageBus().sendMessageSilently(DsMessages.forEventLogMessage(message, McEvent.DEVICE_ERROR, LogLevel.ERROR));
    }

    /**
     * Only the values that are set: the account store keeps no empty entries.
     */
    private static Bundle toUserData(EmailAccountSettings accountSettings) {
        final Bundle userData = new Bundle();
        // The protocol is derived from the settings type through the base class conversion; for
        // example, settings with only inServer set yield a bundle holding inServer plus the
        // protocol if the conversion gives one.
        putIfSet(userData, KEY_PROTOCOL, convertDSAccountTypeToProtocol(accountSettings.getType()));
        putIfSet(userData, KEY_IN_SERVER, accountSettings.getInServer());
        putIfSet(userData, KEY_IN_USER, accountSettings.getInUser());
        putIfSet(userData, KEY_OUT_SERVER, accountSettings.getOutServer());
        putIfSet(userData, KEY_OUT_USER, accountSettings.getOutUser());
        return userData;
    }

    private static void putIfSet(Bundle userData, String key, String value) {
        if (value != null) {
            userData.putString(key, value);
        }
    }
}
