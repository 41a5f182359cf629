/*
 * Walks the package entries packed in a delta package list message and hands each one to the
 * package manager. The master list buffer is rewound and its first string is read and dropped.
 * Then exactly packageCount strings are read, each parsed as a key/value string with '"' as the
 * quote character. Each entry is passed on with its 1-based position. A bad entry is logged and
 * skipped; a read failure stops the walk. The response is sent in either case unless the message
 * is a notification.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.CommDeltaPackageListMsg;
import net.quaritor.comm.CommException;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.packager.SotiPackageManager;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Handles DELTA_PACKAGE_LIST message by reading it and calling {@link SotiPackageManager#processPackage} for each package.
 */
public class DeltaPackageListHandler extends MessageHandlerBase<CommDeltaPackageListMsg> {

    private final SotiPackageManager packageManager;

    @Inject
    public DeltaPackageListHandler(final OutgoingConnection connection, final SotiPackageManager packageManager, final Logger logger) {
        super(connection, logger);
        Assert.notNull(packageManager, "packageManager parameter can't be null.");
        this.packageManager = packageManager;
    }

    @Override
    public void handle(final CommDeltaPackageListMsg msg) throws CommException {
        final int packageCount = msg.getPackagesCount();

        // Rewinding makes the read independent of any earlier reads on the same buffer.
        msg.getMasterList().setPosition(0);
        try {
            // The value is read only to advance past the first string; it is never used.
            msg.getMasterList().readString();

            // The index starts at 1, so the first package is processed as position 1. A count of
            // zero or less skips the loop and goes straight to the response.
            for (int i = 1; i <= packageCount; i++) {
                final String value = msg.getMasterList().readString();
                final KeyValueString pkgInfo = new KeyValueString(value, '"');
                getLogger().debug("Package: " + pkgInfo.toString());
                try {
                    packageManager.processPackage(pkgInfo, i);
                } catch (MobiControlException e) {
                    getLogger().error("Invalid package desc in DELTA_PACKAGE_LIST_MSG", e);
                }
            }
        } catch (IOException e) {
            // A read error abandons every entry after it, but entries already handed to the
            // package manager stay processed.
            getLogger().error("Invalid DELTA_PACKAGE_LIST_MSG", e);
        }

        if (!msg.isNotify()) {
            sendResponse(msg);
        }
    }
}
