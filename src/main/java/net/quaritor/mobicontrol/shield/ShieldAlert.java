package net.quaritor.mobicontrol.shield;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * A shield event to report to the server.
 */
public interface ShieldAlert {

    CommMsgBase toNotifyMsg(Logger logger);
}
