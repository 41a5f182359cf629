package net.quaritor.ssl;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Binds the local keystore as one shared instance, so the root certificate stored at enrollment is
 * the one the SSL contexts trust, and the SSL context factory.
 */
public abstract class BaseSslModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LocalKeyStore.class).in(Singleton.class);
        bind(SslContextFactory.class).in(Singleton.class);
    }
}
