/*
 * Handles the server's answer to the root certificate request. A message flagged as a response has
 * its raw binary stored as the root certificate in the local key store. Only after that succeeds
 * is a "send_device_info" action posted to the connection manager over the message bus, so device
 * info goes out only once the certificate is in place.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;
import java.security.KeyStoreException;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.ssl.LocalKeyStore;

/**
 * The server's answer to the device's root certificate request: the certificate (DER) is stored
 * in the local key store, then the device info that was held back is sent.
 */
public class BinaryDataRootCertResponse extends BinaryDataMsgStrategy {
    private final LocalKeyStore localKeyStore;
    private final MessageBus messageBus;

    @Inject
    BinaryDataRootCertResponse(OutgoingConnection connection, Logger logger, LocalKeyStore localKeyStore, MessageBus messageBus) {
        super(logger, connection);
        this.localKeyStore = localKeyStore;
        this.messageBus = messageBus;
    }

    @Override
    public void processMessage(CommBinaryDataMsg message) throws IOException {
        // A message of this subtype that is not flagged as a response is logged as a warning and
        // dropped, with nothing stored or sent.
        if (!message.isResponse()) {
            getLogger().warn("[BinaryDataRootCertResponse] root certificate not requested: %s", message);
            return;
        }
        // The whole raw payload of the binary buffer is handed over as the certificate; nothing
        // here checks its length or format.
        try {
            localKeyStore.storeRootCert(message.getBinary().getRawData());
        } catch (KeyStoreException e) {
            // The key store failure is wrapped so callers see only IOException; the return comes
            // before the message bus call, so no device info is requested.
            throw new IOException(e);
        }
        getLogger().info("[BinaryDataRootCertResponse] root certificate stored");
        // Posted only after the certificate is stored and logged; this is the step that releases
        // the device info sent after the certificate exchange.
        messageBus.sendMessageSilently(Message.forDestinationAndAction(
                "net.quaritor.mobicontrol.CONNECTION_MANAGER", "send_device_info"));
    }
}
