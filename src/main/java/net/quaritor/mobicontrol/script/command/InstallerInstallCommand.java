package net.quaritor.mobicontrol.script.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.comm.asyncfile.AsyncFileStorage;
import net.quaritor.mobicontrol.admin.DefaultAdministrationManager;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.command.MdmInstallCommand;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

/**
 * Customized version of {@link MdmInstallCommand} for agent upgrade packages: waits for device
 * admin and for the package file to be fully received, and makes the APK readable before install.
 */
public class InstallerInstallCommand extends MdmInstallCommand {

	private static final long WAIT_TIMEOUT = 500L;

	private final MessageBus messageBus;
    private final FileSystem fileSystem;
    private final Logger logger;
    private final DefaultAdministrationManager deviceAdmin;
    private final AsyncFileStorage fileStorage;

    @Inject
    public InstallerInstallCommand(final Context context,
    							   final ApplicationManager applicationService,
    							   final FileSystem fileSystem,
    							   final Logger logger,
    							   final MessageBus messageBus,
                                   final DefaultAdministrationManager deviceAdmin,
    							   final Environment environment,
    							   final SettingsStorage settingsStorage,
                                   final AsyncFileStorage fileStorage) {
        super(context, applicationService, fileSystem, logger, environment, settingsStorage);
        this.messageBus = messageBus;
        this.fileSystem = fileSystem;
        this.logger = logger;
        this.deviceAdmin = deviceAdmin;
        this.fileStorage = fileStorage;
    }

    @Override
	protected void onPreInstall(final String packagePath) throws InterruptedException {
		super.onPreInstall(packagePath);

        // Each step blocks the install in turn: device admin must be active, then the file must
        // leave the async storage, then read access is granted.
        ensureDeviceAdminIsSet();
        // wait while the package file is still held by the async file storage
        synchronized (this) {
            // The package counts as fully received once the async file storage no longer lists its
            // path. There is no upper bound on this wait.
            while (fileStorage.exists(packagePath)) {
                wait(WAIT_TIMEOUT);
            }
        }

        // make the APK readable so that the installer can access it
        makeApkReadable(packagePath);
    }

    @Override
	protected void onPostInstall(final CommandResult result) {
        super.onPostInstall(result);
        // The upgrade outcome goes out on AGENT_UPGRADE after the base class handles it. "success"
        // is sent only for OK, and every other result sends "failed".
        if (result == CommandResult.OK) {
            messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.AGENT_UPGRADE",
            		"success"));
        } else {
            messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.AGENT_UPGRADE", "failed"));
        }
    }

    /**
     * Returns true if the grant succeeded. Failures are logged and not thrown, so the install
     * proceeds either way.
     */
    private boolean makeApkReadable(final String path) {
        boolean needsRetry = false;
        try {
            fileSystem.grantReadAccess(path);
            logger.info("successfuly made APK readable");
        } catch (Exception e) {
            needsRetry = true;
            logger.error("setting read access to upgrade APK failed", e);
        }
        return !needsRetry;
    }

    /**
     * Announces "wait_for_admin" on AGENT_UPGRADE, then blocks until device admin is active,
     * polling every 500 ms. Only an interrupt ends the wait early.
     */
    private void ensureDeviceAdminIsSet() throws InterruptedException {
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.AGENT_UPGRADE", "wait_for_admin"));

        while (!deviceAdmin.isAdminActive()) {
            Thread.sleep(500L);
        }
    }
}
