/*
 * Guice module that wires the certificate feature: the manager, the metadata and data storages,
 * and the credential storage manager, each as a singleton. Subclasses swap the credential storage
 * by overriding bindCredentialStorageManager, which configure calls first.
 */
package net.quaritor.mobicontrol.cert;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Certificates on a device without an MDM: the agent's own credential storage.
 */
@Id("certificate")
public class CertificateModule extends AbstractModule {

    @Override
    protected void configure() {
        bindCredentialStorageManager();
        bind(PersistentCertificateMetadataStorage.class).in(Singleton.class);
        // Both storage interfaces link to the singleton-scoped class, so they resolve to one
        // shared instance.
        bind(CertificateMetadataStorage.class).to(PersistentCertificateMetadataStorage.class);
        bind(CertificateDataStorage.class).to(PersistentCertificateMetadataStorage.class);
        bind(CertificateManager.class).to(DefaultCertificateManager.class).in(Singleton.class);
    }

    protected void bindCredentialStorageManager() {
        bind(CredentialStorageManager.class).to(GenericCredentialStorageManager.class).in(Singleton.class);
    }
}
