/*
 * Builds the AuthData snapshot entry from the stored authentication type. It fetches the agent's
 * user name and/or password, hands them to AuthenticationEncoder for encryption, and packs the
 * type byte, the encoder's salt and the ciphertext into one string. Any failure, including an
 * unknown type, is logged and yields no entry, so this item never breaks the rest of the snapshot.
 */
package net.quaritor.mobicontrol.snapshot;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.ArrayUtils;
import net.quaritor.mobicontrol.util.KeyValueString;

public class AuthenticationInfo implements SnapshotItem {
    public static final String NAME = "AuthData";
    public static final StorageKey FULL_AUTH_TYPE = StorageKey.forSectionAndKey("Auth", "AuthType");
    public static final String AUTH_TYPE = "AuthType";
    public static final String AUTH_DATA = "AuthData";
    /**
     * These are the stored AuthType codes. There is no code 1, so a stored 1 falls to the default
     * branch and produces no entry.
     */
    public static final int AUTHENTICATE = 0;
    public static final int AUTHENTICATE_SIMPLE = 2;
    public static final int NO_AUTHENTICATION = 3;

    private final SettingsStorage storage;
    private final AgentManager agentManager;
    private final Logger logger;
    private AuthenticationEncoder authenticationEncoder;

    /**
     * Constructor
     *
     * @param storage               settings storage
     * @param agentManager          agent manager for username and password extracting
     * @param authenticationEncoder authentication encoder
     * @param logger                logger
     */
    @Inject
    public AuthenticationInfo(SettingsStorage storage,
                              AgentManager agentManager,
                              AuthenticationEncoder authenticationEncoder,
                              Logger logger) {
        this.storage = storage;
        this.agentManager = agentManager;
        this.logger = logger;
        this.authenticationEncoder = authenticationEncoder;
    }

    @Override
    public void add(KeyValueString snapshot) {
        final String authData = getAuthInfo();
        // getAuthInfo returns null for NO_AUTHENTICATION and on any exception, so the key is left
        // out rather than written empty.
        if (!TextUtils.isEmpty(authData)) {
            snapshot.addString(AUTH_DATA, authData);
        }
    }

    /**
     * Generate auth info
     *
     * @return auth info string
     */
    private String getAuthInfo() {
        String authInfo = null;
        try {
            // An unset AuthType defaults to NO_AUTHENTICATION, so a device with no Auth settings
            // reports nothing.
            final int authType = storage.getValue(FULL_AUTH_TYPE).getInteger(NO_AUTHENTICATION);
            byte[] encryptedAuthData;
            switch (authType) {
                case AUTHENTICATE:
                    String userName = agentManager.getUserName();
                    String userPassword = agentManager.getUserPassword();
                    // The encoder writes the strings into its buffer in array order, user name
                    // first, so anything unpacking the data must read them in that order.
                    encryptedAuthData = authenticationEncoder.encrypt(new String[] {userName, userPassword});
                    break;
                case AUTHENTICATE_SIMPLE:
                    // userPassword was declared in the previous case. A switch body is one scope,
                    // so the variable is only reassigned here.
                    userPassword = agentManager.getUserPassword();
                    encryptedAuthData = authenticationEncoder.encrypt(new String[] {userPassword});
                    break;
                case NO_AUTHENTICATION:
                    encryptedAuthData = null;
                    break;
                default:
                    // This is thrown only to reach the catch below, which logs it and leaves
                    // authInfo null.
                    throw new IllegalStateException("Unknown authentication type");
            }

            if (encryptedAuthData != null) {
                authInfo = serialize(authType, encryptedAuthData);
            }
        } catch (Exception e) {
            logger.error("getAuthInfo failed", e);
        }
        return authInfo;
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }

    /**
        Serialize auth info data to string inside auth info snapshot item
     *
     * @param authType type of authentication
     * @param encryptedAuthData array of encrypted auth info data
     * @return serialized auth data string
     */
    private String serialize(final int authType, final byte[] encryptedAuthData) {
        StringBuilder buffer = new StringBuilder(encryptedAuthData.length * 2);
        // The layout is one type byte, then the encoder's 8-byte salt, then the ciphertext, each
        // converted by bytes2String; for example, AUTHENTICATE_SIMPLE data starts with the byte 2.
        // The salt is generated once per encoder instance and is the same salt mixed with the site
        // name to derive the encryption key.
        buffer.append(ArrayUtils.bytes2String(new byte[] {(byte) authType}));
        buffer.append(ArrayUtils.bytes2String(authenticationEncoder.getSalt()));
        buffer.append(ArrayUtils.bytes2String(encryptedAuthData));
        return buffer.toString();
    }
}
