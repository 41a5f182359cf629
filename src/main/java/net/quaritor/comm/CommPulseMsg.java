package net.quaritor.comm;

import com.google.inject.Inject;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Keep-alive: traffic on an otherwise idle link, well inside the pulse timeout. No body.
 */
public class CommPulseMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 30;

    @Inject
    public CommPulseMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) {
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) {
        return true;
    }
}
