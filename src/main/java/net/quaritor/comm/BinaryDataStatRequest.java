/*
 * Answers a server request for device stats by restarting data collection and, inside the
 * transaction handed to that restart, sending one binary stats message per collected item before
 * the response. Each message holds a Windows-format timestamp, an int size field that is patched
 * once the payload is known, a header from buildMessageHeader, and the item's stored data
 * serialized in two passes (indexes 0 and 1). Items with a nonzero rule id use the TEM stats
 * subtype and the rest use the BT subtype. A message whose payload size is zero is not sent, and
 * an IOException on one item is logged without stopping the others.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.datacollection.CollectedDataStorage;
import net.quaritor.mobicontrol.datacollection.DataCollectionEngine;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.datacollection.items.CollectedItemType;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.transaction.Transaction;
import net.quaritor.mobicontrol.util.DateTimeUtils;

/** Handler for server device stats request. */
public class BinaryDataStatRequest extends BinaryDataMsgStrategy {
    /**
     * Kept here as well as in the base class so each item's stats message can be sent on its own,
     * apart from the response.
     */
    private final OutgoingConnection outgoingConnection;
    private final DataCollectionEngine dataCollectionEngine;

    @Inject
    BinaryDataStatRequest(OutgoingConnection outgoingConnection,
                                  Logger logger,
                                  DataCollectionEngine dataCollectionEngine) {
        super(logger, outgoingConnection);
        this.outgoingConnection = outgoingConnection;
        this.dataCollectionEngine = dataCollectionEngine;
    }

    @Override
    public void processMessage(final CommBinaryDataMsg binaryMessage) throws IOException {
        // Restart data collection, sending the cached stats and the response in between
        dataCollectionEngine.restart(new Transaction<IOException>() {
            @Override
            public void run() throws IOException {
                // Runs before sendResponse in the same transaction, so every non-empty stats
                // message goes out ahead of the reply.
                serializeCachedData();
                sendResponse(binaryMessage);
            }
        });
    }

    private void serializeCachedData() {
        CollectedDataStorage storage = dataCollectionEngine.getStorageProcessor();
        Iterable<CollectedItem> list = dataCollectionEngine.getAllCollectedItems();
        for(CollectedItem item : list){
            try {
                // A rule id picks the subtype. For example, rule id 7 gives TEM_DEVICE_STATS and
                // rule id 0 gives BT_DEVICE_STATS.
                final int subType=item.getRuleId()!=0? CommBinaryDataSubType.TEM_DEVICE_STATS.getId():
                        CommBinaryDataSubType.BT_DEVICE_STATS.getId();
                final CommBinaryDataMsg statsMsg=new CommBinaryDataMsg(getLogger(), subType);
                final SotiDataBuffer buffer=statsMsg.getBinary();
                long timeStamp = System.currentTimeMillis();
                // The first 8 bytes are the current time, converted from Java epoch milliseconds
                // to Windows time.
                buffer.writeLong(DateTimeUtils.convertJavaTimeToWindowsTime(timeStamp));
                // Saves where the size int starts so updateInt can overwrite it after the payload
                // has been written.
                final int placeholder= buffer.getPosition();
                buffer.writeInt(0); //placeholder for total payload size
                buildMessageHeader(buffer, item);
                int dataReadSize = 0;
                // Each serialize call returns the bytes it wrote. The sum excludes the timestamp,
                // size and header, so 12 plus 0 gives a size field of 12.
                dataReadSize+= storage.serialize(item, buffer, 0);
                dataReadSize+= storage.serialize(item, buffer, 1);
                buffer.updateInt(dataReadSize, placeholder);
                getLogger().info(String.format("[dc] sending stats for item %s[%d] payload size[%d]", item, item.getId(), dataReadSize));
                // A built message with an empty payload is dropped here.
                if(dataReadSize>0) {
                    outgoingConnection.sendMessage(statsMsg);
                }

            } catch(IOException e){
                // The error is logged and the loop goes on to the next item.
                getLogger().error("[dc] error happend during serialization", e);
            }
        }
    }

    /**
     * Writes the item id and then its physical type code. Subclasses may append more header ints
     * after these two.
     */
    protected void buildMessageHeader(SotiDataBuffer buffer, CollectedItem item){
        buffer.writeInt(item.getId());
        buffer.writeInt(getPhysicalTypeById(item.getId(), getLogger()));
    }

    /**
     * Maps fixed negative item ids to a collection type. Any other positive id counts as a string,
     * and any other id, including 0, falls back to byte and logs an error. For example, -6 gives
     * LOCATION, 42 gives STRING and -2 gives BYTE.
     */
    protected static int getPhysicalTypeById(final int id, final Logger logger){
        final CollectedItemType type;
        switch(id){
            case -24:
            case -22:
            case -5:
                type=CollectedItemType.COLLECTION_TYPE_BIGINT;
                break;
            case -20:
            case -13:
            case -10:
            case -9:
            case -7:
                type=CollectedItemType.COLLECTION_TYPE_STRING;
                break;
            case -19:
                type=CollectedItemType.COLLECTION_TYPE_CALL_LOG;
                break;
            case -18:
            case -1:
                type=CollectedItemType.COLLECTION_TYPE_BYTE;
                break;
            case -17:
            case -16:
            case -15:
                type=CollectedItemType.COLLECTION_TYPE_NET_TRAFFIC;
                break;
            case -14:
            case -11:
            case -8:
            case -3:
                type=CollectedItemType.COLLECTION_TYPE_INT;
                break;
            case -6:
                type=CollectedItemType.COLLECTION_TYPE_LOCATION;
                break;
            default:
                if(id>0){
                    type=CollectedItemType.COLLECTION_TYPE_STRING;
                } else {
                    type=CollectedItemType.COLLECTION_TYPE_BYTE;
                    logger.error("[dc][BinaryDataStatRequest][getPhysicalTypeById]Unknown data type for collected item [%d]", id);
                }
        }
        return type.id();
    }
}
