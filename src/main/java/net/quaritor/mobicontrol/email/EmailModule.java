/*
 * Guice bindings for e-mail: one shared notification manager, and the AccountManager-based
 * processor as the singleton behind BaseEmailSettingsProcessor.
 */
package net.quaritor.mobicontrol.email;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * E-mail accounts: the settings processor and its pending notifications.
 */
@Id("email")
public class EmailModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(EmailPolicyNotificationManager.class).in(Singleton.class);
        bind(BaseEmailSettingsProcessor.class).to(AccountManagerEmailSettingsProcessor.class).in(Singleton.class);
    }
}
