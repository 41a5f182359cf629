/*
 * Uninstalls installer packages once a message on the subscribed destination arrives. receive only
 * hands the work to the injected executor and returns. The background task scans the
 * installed-program list, picks entries whose text matches the installer pattern and uninstalls
 * the package named in each such entry.
 */
package net.quaritor.mobicontrol.installer;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

@SubscribeTo(destinations = "net.quaritor.mobicontrol.admin.onEnabled")
public class RemoveInstallerAgent implements MessageListener {

    private static final int PROGRAM_DESCRIPTOR_PKG_INDEX = 1;
    private final ApplicationManager applicationManager;
    private final Executor executor;
    private final Logger logger;

    @Inject
    public RemoveInstallerAgent(final ApplicationManager applicationManager, final Executor executor, final Logger logger) {
        Assert.notNull(applicationManager, "applicationManager parameter can't be null.");

        this.applicationManager = applicationManager;
        this.executor = executor;
        this.logger = logger;
    }

    @Override
    public void receive(final Message message) {
        logger.debug("[RemoveInstallerAgent][receive] - begin - message: %s", message);

        // Scanning and uninstalling run on the executor, so the message-delivery thread is not
        // held up by package operations.
        executor.execute(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                logger.debug("[RemoveInstallerAgent][receive]$[run] - begin");

                removeAgentInstaller();

                logger.debug("[RemoveInstallerAgent][receive]$[run] - end");
            }
        });

        logger.debug("[RemoveInstallerAgent][receive] - end");
    }

    @VisibleForTesting
    private synchronized void removeAgentInstaller() {
        logger.debug("[RemoveInstallerAgent][removeAgentInstaller] - begin");

        // Case-insensitive, and with find() an entry matches when one of the two fixed words
        // appears somewhere before the word installer.
        final Pattern regex = Pattern.compile("(?i)((.*mobicontrol)|(.*honeywell))(.*(installer).*)");
        final List<String> installedPrograms = applicationManager.getInstalledPrograms();
        for (final String program : installedPrograms) {
            final Matcher matcher = regex.matcher(program);
            if (matcher.find()) {
                final List<String> programDescriptors = StringUtils.split(program, "@@");
                // Each matching entry is split on @@ and its second field is taken as the package
                // name; an entry with fewer than two fields is skipped rather than uninstalled.
                if (programDescriptors.size() > PROGRAM_DESCRIPTOR_PKG_INDEX) {
                    final String installerApp = programDescriptors.get(PROGRAM_DESCRIPTOR_PKG_INDEX);
                    logger.info("[RemoveInstallerAgent] Removing agent installer {pkg=%s} ..", installerApp);

                    applicationManager.uninstallApplication(installerApp);
                }
            }
        }

        logger.debug("[RemoveInstallerAgent][removeAgentInstaller] - end");
    }
}
