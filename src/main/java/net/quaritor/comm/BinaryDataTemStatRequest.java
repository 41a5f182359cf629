/*
 * Stats request handler whose per-item header appends the item's rule id after the inherited id
 * and type ints; collection, sizing and sending are all inherited.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.datacollection.DataCollectionEngine;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.logging.Logger;

public class BinaryDataTemStatRequest extends BinaryDataStatRequest {
    @Inject
    BinaryDataTemStatRequest( OutgoingConnection outgoingConnection, Logger logger, DataCollectionEngine dataCollectionEngine) {
        super(outgoingConnection, logger, dataCollectionEngine);
    }

    @Override
    protected void buildMessageHeader(SotiDataBuffer buffer, CollectedItem item){
        // The inherited fields must come first so the rule id is the third header int.
        super.buildMessageHeader(buffer, item);
        buffer.writeInt(item.getRuleId());
    }
}
