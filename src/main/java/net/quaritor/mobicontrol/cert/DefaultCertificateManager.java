/*
 * Certificate manager that reuses the inherited install logic and listens on the message bus. A
 * post-startup message, or a feature message with action apply, triggers
 * installPendingCertificates, and other feature messages are ignored. A certificate sync only
 * calls the inherited notifySuccessfulInstallation.
 */
package net.quaritor.mobicontrol.cert;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Certificate manager of the agent. Certificates waiting for the credential storage are installed at
 * startup and whenever the configuration is applied; a certificate sync reports the inventory to the
 * server.
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.lifecycle.post_startup", "net.quaritor.mobicontrol.feature"})
public class DefaultCertificateManager extends BaseCertificateManager implements MessageListener {

    @Inject
    public DefaultCertificateManager(final CredentialStorageManager credentialStorageManager,
                                     final CertificateMetadataStorage dbStorage,
                                     final CertificateDataStorage dataStorage,
                                     final PendingCertificateStore pendingCertificateStore,
                                     final MessageBus messageBus,
                                     final Context context,
                                     final Logger logger) {
        // Every collaborator goes straight to BaseCertificateManager; this class keeps no state of
        // its own.
        super(credentialStorageManager, dbStorage, dataStorage, pendingCertificateStore, messageBus, context, logger);
    }

    @Override
    protected void performCertificateSync() {
        notifySuccessfulInstallation();
    }

    @Override
    public void receive(final Message message) {
        // Messages on any destination other than the feature one, such as post_startup, pass this
        // check whatever their action.
        if (message.isSameDestination("net.quaritor.mobicontrol.feature") && !message.isSameAction("apply")) {
            return;
        }
        installPendingCertificates();
    }
}
