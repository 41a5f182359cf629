package net.quaritor.mobicontrol.auth;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Password policy storage whose default is an {@link MdmPasswordPolicy}, so that every password policy manager
 * (generic, enterprise, Samsung MDM) can apply what it reads.
 */
public class DefaultPasswordPolicyStorage extends BasePasswordPolicyStorage {

    @Inject
    public DefaultPasswordPolicyStorage(final SettingsStorage settingsStorage,
                                        final PasswordQualityManager passwordQualityManager) {
        super(settingsStorage, passwordQualityManager);
    }

    @Override
    public PasswordPolicy createDefault() {
        return new MdmPasswordPolicy(DefaultPasswordQuality.UNSPECIFIED);
    }
}
