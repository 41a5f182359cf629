/*
 * Shared machinery for package installers: it runs installation scripts, reports install and
 * uninstall results to the deployment server, and reads package names from unpacked APKs.
 * handleScript reads a script file, strips the installpackage keyword, and parses and executes the
 * rest through ScriptParser and CommandExecutor. It then maps the outcome to an
 * InstallationStatus. Package descriptors in PackageDescriptorStorage carry the install state.
 * reportPackagesToDsWhenAllDone waits until nothing is pending install or uninstall, then settles
 * every report-pending descriptor and sends one batched CommInstallStatusMsg over the outgoing
 * connection. Subclasses reach the collaborators through the getters.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.quaritor.comm.CommInstallStatusMsg;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Base class for Device Installer classes.
 * Contains common attributes and functionality.
 */
public class BaseInstaller {
    /**
     * A descriptor's DS status with this value counts as a successful install. Any other value
     * causes the descriptor to be deleted when reports are flushed.
     */
    public static final int INSTALLATION_OK = 0;

    /**
     * String.replace removes every literal occurrence of this text from the script, including
     * occurrences inside longer words or arguments.
     */
    private static final String INSTALL_PACKAGE_COMMAND = "installpackage";

    private final Context context;
    private final ApplicationManager applicationManager;
    private final PackageDescriptorStorage packageDescriptorStorage;
    private final OutgoingConnection outgoingConnection;
    private final String deviceId;
    private final MessageBus messageBus;
    private final EventJournal journal;
    private final CommandExecutor commandExecutor;
    private final FileSystem fileSystem;
    private final Environment environment;
    private final Logger logger;
    private final ScriptParser scriptParser;

    public BaseInstaller(Context context, String deviceId, OutgoingConnection outgoingConnection,
                         ApplicationManager applicationManager, PackageDescriptorStorage packageDescriptorStorage,
                         MessageBus messageBus, EventJournal journal,
                         CommandExecutor commandExecutor,
                         FileSystem fileSystem,
                         Environment environment,
                         Logger logger, ScriptParser scriptParser) {
        this.context = context;
        this.deviceId = deviceId;
        this.outgoingConnection = outgoingConnection;
        this.applicationManager = applicationManager;
        this.packageDescriptorStorage = packageDescriptorStorage;
        this.messageBus = messageBus;
        this.journal = journal;
        this.commandExecutor = commandExecutor;
        this.fileSystem = fileSystem;
        this.environment = environment;
        this.logger = logger;
        this.scriptParser = scriptParser;
    }

    protected String getTemporaryPath() {
        return environment.getStorageFolder();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public PackageDescriptorStorage getPackageDescriptorStorage() {
        return packageDescriptorStorage;
    }

    public ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    public EventJournal getJournal() {
        return journal;
    }

    public Context getContext() {
        return context;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Logger getLogger() {
        return logger;
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    /**
     * The argument is a file path. A failure to open, read or run the script is written to the
     * event journal and returned as FAILED, not thrown.
     */
    private CommandResult processScript(final String scriptFileName) {
        CommandResult result;
        FileInputStream fis;

        try {
            fis = new FileInputStream(scriptFileName);
        } catch (FileNotFoundException e) {
            journal.errorEvent(context.getString(R.string.str_error_file_not_found, scriptFileName));
            return CommandResult.FAILED;
        }

        try {
            // The encoding is detected per file before reading, so the script text is decoded with
            // it rather than with a fixed charset.
            String encoding = fileSystem.determineFileEncoding(scriptFileName);
            String script = IOUtils.readToString(fis, encoding);

            result = executeScriptCommands(script);
        } catch (IOException e) {
            journal.errorEvent(context.getString(R.string.str_error_file_io, scriptFileName));
            result = CommandResult.FAILED;
        } catch (Exception ex) {
            Log.e("soti", "Failed", ex);
            journal.errorEvent(context.getString(R.string.str_error_file_io, scriptFileName));
            result = CommandResult.FAILED;
        } finally {
            // fis is non-null here because a failed open already returned. Close errors are
            // ignored since the result is already decided.
            try {
                fis.close();
            } catch (IOException e) {
                // nothing to do
            }
        }

        return result;
    }

    protected CommandResult executeScriptCommands(String script) {
        return commandExecutor.execute(scriptParser.parse(script.replace(INSTALL_PACKAGE_COMMAND, "")));
    }

    /**
     * Handles downloaded installpackage command
     */
    protected InstallationStatus handleScript(String script) {
        // Process the Scripts.
        final CommandResult cmdResult = processScript(script);
        InstallationStatus status;
        // Only ABORTED and TERMINATED are told apart; every other result, FAILED included, maps to
        // OK.
        switch (cmdResult) {
            case ABORTED:
                status = InstallationStatus.ABORTED;
                break;
            case TERMINATED:
                status = InstallationStatus.TERMINATED;
                break;
            default:
                status = InstallationStatus.OK;
        }
        return status;
    }

    protected void sendDeviceInfoMessage() {
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());
    }

    /**
     * Sends a single-package status right away with the notify flag set. An IOException from the
     * send is logged and not rethrown.
     */
    protected void reportInstallUninstallStatus(String deviceId, PackageDescriptor desc, int statusForDS, String cmd) {
        try {
            CommInstallStatusMsg statusMsg = new CommInstallStatusMsg(logger, deviceId);
            statusMsg.addPackage(desc.getName(), desc.getPackageId(), statusForDS, cmd);
            statusMsg.setNotify();
            outgoingConnection.sendMessage(statusMsg);
        } catch (IOException e) {
            logger.error("Cannot send message to Deployment Server", e);
        }
    }

    /**
     * Iterates over the pending package descriptors.
     * If there are no other packages installing or uninstalling right now, sends the status message to DS
     * Handled states:
     * <ul>
     * <li>InstalledReportPending: marked as installed if the DS status is OK, otherwise removed from storage</li>
     * <li>UninstalledReportPending: removed from storage and reported as uninstalled</li>
     * </ul>
     */
    protected void reportPackagesToDsWhenAllDone() {
        // The pending list is fetched before the in-progress checks but is used only when both
        // checks report nothing installing or uninstalling.
        List<PackageDescriptor> descriptors = packageDescriptorStorage.getAllPending();

        boolean noPendingPackages = !packageDescriptorStorage.hasPackagesPendingInstall() &&
                !packageDescriptorStorage.hasPackagesPendingUninstall();

        if (noPendingPackages) {

            CommInstallStatusMsg statusMsg = new CommInstallStatusMsg(logger, deviceId);

            for (PackageDescriptor descriptor : descriptors) {
                // Default for descriptors in neither of the two states handled below; its command
                // is what gets reported for them.
                PackageState reportState = PackageState.PendingInstall;

                if (descriptor.getState() == PackageState.InstalledReportPending) {
                    if (descriptor.getDsStatus() == BaseInstaller.INSTALLATION_OK) {
                        updateStorageAsInstalled(descriptor);
                        reportState = PackageState.Installed;
                    } else {
                        logger.debug("[BaseInstaller][reportPackagesToDsWhenAllDone] Unsuccessful installation %s, removing from DB", descriptor);
                        packageDescriptorStorage.delete(descriptor);
                    }
                } else if (descriptor.getState() == PackageState.UninstalledReportPending) {
                    logger.debug("[BaseInstaller][reportPackagesToDsWhenAllDone] Uninstalled %s, removing from DB", descriptor);
                    // An uninstall is reported with the PendingUninstall command, and its
                    // descriptor is deleted whatever its DS status.
                    reportState = PackageState.PendingUninstall;
                    packageDescriptorStorage.delete(descriptor);
                }

                // Every pending descriptor, including ones just deleted, goes into the message
                // with its stored DS status, so failed installs are reported as well.
                statusMsg.addPackage(
                        descriptor.getName(),
                        descriptor.getPackageId(),
                        descriptor.getDsStatus(),
                        reportState.getCommand());
            }

            // The message is sent even when the pending list was empty.
            sendStatusMessage(statusMsg);
        }
    }

    private void sendStatusMessage(CommInstallStatusMsg statusMsg) {
        statusMsg.setNotify();

        try {
            outgoingConnection.sendMessage(statusMsg);
        } catch (IOException e) {
            logger.error("[BaseInstaller][reportPackagesToDsWhenAllDone] Failed to report package installation to DS", e);
        }
    }

    private void updateStorageAsInstalled(PackageDescriptor descriptor) {
        // The descriptor is marked before saving so that the stored record carries the Installed
        // state.
        descriptor.markAsInstalled();
        packageDescriptorStorage.saveOrUpdate(descriptor);

        logger.debug("[BaseInstaller][reportPackagesToDsWhenAllDone] Successful installation %s, marking as installed", descriptor);
    }

    /**
     * Returns null when the manifest cannot be parsed, whether the reader reports failure or
     * throws, so callers must handle a null package name.
     */
    protected String getApkPackageName(String unpackedPath) {
        try {
            final ApkManifestReader apkManifestReader = new ApkManifestReader(getContext(), unpackedPath);
            if (apkManifestReader.isParsedSuccessfully()) {
                return apkManifestReader.getPackageName();
            }
        } catch (Exception e) {
            getLogger().error("Cannot parse manifest of APK file " + unpackedPath);
        }
        return null;
    }
}
