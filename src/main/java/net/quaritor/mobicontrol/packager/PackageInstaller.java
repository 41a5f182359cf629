/*
 * Installs a PCG package on the device and records the outcome. execute loads and verifies the
 * file; doInstallation then extracts it and runs, in order, the pre-install script, APK installs,
 * file copies, and main and user scripts, stopping at the first failure. Every outcome becomes an
 * InstallationStatus, which finalizeInstallation stores on the descriptor before reporting to the
 * server. The post-install script is read during installation into an instance field and runs only
 * after the descriptor has been saved.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.StorageType;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.hardware.HardwareInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.exception.PackageAPKException;
import net.quaritor.mobicontrol.packager.exception.PackageException;
import net.quaritor.mobicontrol.packager.pcg.Chunk;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PcgFile;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.storage.StorageRuntimeException;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Specific class for PCG installations.
 * 
 */
public class PackageInstaller extends BaseInstaller implements InstallationAction {

    /**
     * Holds post-install script text between executeScripts and the end of execute; null means
     * there is nothing to run. It is cleared after each run so the next package does not repeat
     * it.
     */
    private String cachedPostInstallScript = null;

    @Inject
    public PackageInstaller(final Context context, final HardwareInfo hwInfo, final OutgoingConnection outgoingConnection,
            final MessageBus messageBus,
            final PackageDescriptorStorage packageDescriptorStorage, final ApplicationManager applicationManager,
            final EventJournal journal,
            final CommandExecutor commandExecutor, final FileSystem fileSystem, final Environment environment, final Logger logger,
            final ScriptParser scriptParser) {
        // The base class receives the Android device id read from hwInfo rather than the
        // HardwareInfo itself.
        super(context, hwInfo.getAndroidDeviceId(), outgoingConnection, applicationManager, packageDescriptorStorage, messageBus, journal,
                commandExecutor, fileSystem, environment, logger,
                scriptParser);
    }

    private PcgFile loadPackage(final String packageFileName) throws PackageException, IOException {
        // Opening the file may throw PackageException for bad content or IOException for read
        // errors. execute maps these to INVALID_PACKAGE and FILE_FAILED respectively.
        return new PcgFile(packageFileName, getEnvironment(), getLogger());
    }

    private InstallationStatus verifyPackage(final PcgFile pack) {
        try {
            // The OS and platform check comes first, so an incompatible package reports
            // INCOMPATIBILITY even if storage is also short.
            pack.getDirectory().checkPackageOSVersion();
        } catch (PackageException e) {
            getLogger().error("Installation failed with Invalid OS or plaform", e);
            return InstallationStatus.INCOMPATIBILITY;
        }
        try {
            // A false result and an IOException from the memory check both map to FILE_FAILED.
            if (!pack.getDirectory().checkAvailableMemory()) {
                getLogger().error("Installation failed, not enough storage");
                return InstallationStatus.FILE_FAILED;
            }
        } catch (IOException e) {
            getLogger().error("Installation failed, not enough storage", e);
            return InstallationStatus.FILE_FAILED;
        }

        return InstallationStatus.OK;
    }

    /**
     * Main entry point for PCG package installation.
     * 
     * @param pathToFile
     *            - path to *.pcg file.
     */
    @Override
    public void execute(final PackageDescriptor descriptor, final String pathToFile) {

        InstallationStatus status;
        PcgFile pack = null;
        try {
            pack = loadPackage(pathToFile);
            getLogger().debug("[PackageInstaller][execute] Loaded package from %s", pathToFile);
            status = verifyPackage(pack);
            getLogger().debug("[PackageInstaller][execute] Checked package, result=%s", status);
        } catch (PackageException e) {
            getLogger().error("[PackageInstaller][execute] Invalid package", e);
            status = InstallationStatus.INVALID_PACKAGE;
        } catch (IOException e) {
            getLogger().error("[PackageInstaller][execute] Cannot open package file", e);
            status = InstallationStatus.FILE_FAILED;
        }
        // Installation happens only when loading and verification both succeeded. A loaded but
        // rejected package is closed here, because doInstallation, which closes it otherwise, is
        // skipped.
        if ((pack != null) && (status == InstallationStatus.OK)) {
            getLogger().info("Got package: %s,%n%s", pathToFile, pack.getHeaders().toString());
            descriptor.setVersion(pack.getVersion());
            String outputPath = getTemporaryPath();
            status = doInstallation(pack, outputPath);
        } else if (pack != null) {
            pack.end();
        }
        // Finalization runs on every path, including a failed load, so the descriptor always
        // receives a status.
        finalizeInstallation(descriptor, status);
        // The cached script is set only when the main and user scripts all succeeded and the file
        // could be read. It runs only after finalizeInstallation has saved the descriptor.
        if (cachedPostInstallScript != null) {
            executeScriptCommands(cachedPostInstallScript);
            cachedPostInstallScript = null;
        }
    }

    /**
     * Installs a Android package (*.pcg file format).
     * 
     * @param pack - instance of PcgFile
     * @return installation status code.
     */
    private InstallationStatus doInstallation(final PcgFile pack, final String outpath) {
        InstallationStatus status = InstallationStatus.OK;
        try {
            // Extraction and permission grants must precede the scripts and installs, which all
            // read the unpacked paths.
            pack.extractFiles(outpath);
            grantPermission(pack);
            String preInstall = pack.getPreinstallScriptFileName();
            if (preInstall != null) {
                status = handleScript(preInstall);
                // A failing pre-install script returns before any APK or file is touched, and the
                // finally block still closes the package.
                if (status != InstallationStatus.OK) {
                    return status;
                }
            }

            boolean success = true;
            try {
                success = installApkFiles(pack);
            } catch (PackageAPKException ex) {
                getLogger().error("[PackageInstaller][doInstallation] Failed to install APK");
                reportFailedApkToDs(pack, ex);
                success = false;
            }

            // Each step runs only if the previous one succeeded: file copies after APKs, and
            // scripts after file copies.
            if (success) {
                success = installOtherFiles(pack);
            } else {
                getLogger().error("[PackageInstaller][doInstallation] Failed to install files from package");
            }

            if (success) {
                executeScripts(pack);
            } else {
                getLogger().error("[PackageInstaller][doInstallation] Failed to execute scripts");
            }
            status = success ? InstallationStatus.OK : InstallationStatus.FILE_FAILED;
        } catch (IOException e) {
            getLogger().error("Installation failed with I/O error", e);
            status = InstallationStatus.FILE_FAILED;
        } catch (MobiControlException e) {
            getLogger().error("Installation failed with Package error", e);
            status = InstallationStatus.INVALID_PACKAGE;
        } catch (Exception e) {
            getLogger().error("Installation failed with error", e);
            status = InstallationStatus.FILE_FAILED;
        } finally {
            // Closes the package on every path, including the early return after a failed
            // pre-install script.
            pack.end();
        }

        return status;
    }

    private void reportFailedApkToDs(final PcgFile pack, final PackageAPKException ex) {
        // Only the file name, not its directory, goes into the localized message, which is sent
        // asynchronously as a device error at ERROR level.
        final File packageFile = new File(pack.getFileName());
        getMessageBus().sendMessageAsync(
                DsMessages.forEventLogMessage(
                        getContext().getString(R.string.failed_to_install_apk, ex.getApkPackageName(), packageFile.getName()), McEvent.DEVICE_ERROR,
                        LogLevel.ERROR));
    }

    /**
     * Runs all necessary scripts and installation actions.
     * 
     * @param pack - instance of PcgFile
     * @return installation status code.
     */
    private InstallationStatus executeScripts(final PcgFile pack) {
        InstallationStatus status = InstallationStatus.OK;
        String mainScript = pack.getMainScriptFileName();
        // The main script runs first, then the user scripts in list order. The first non-OK status
        // returns at once and skips caching the post-install script.
        if (mainScript != null) {
            status = handleScript(mainScript);
            if (status != InstallationStatus.OK) {
                return status;
            }
        }

        // Executing user scripts as well.
        List<Chunk> customScripts = pack.getUserScripts();
        for (Chunk script : customScripts) {
            status = handleScript(script.getUnpackedPath());
            if (status != InstallationStatus.OK) {
                return status;
            }
        }

        // post-install script is cached, should be executed when PackageDescriptor will be updated and saved
        String postInstall = pack.getPostinstallScriptFileName();
        if (postInstall != null) {
            // Only the script text is kept here; execute runs it after finalizeInstallation and
            // then clears the field.
            cachedPostInstallScript = getPostInstallScript(postInstall);
        }

        return status;
    }

    private String getPostInstallScript(final String postInstall) {
        String s;
        try {
            // The encoding is detected for each file before reading. The stream is closed in
            // finally even if reading fails, and any IOException yields null.
            String encoding = getFileSystem().determineFileEncoding(postInstall);
            FileInputStream fis = new FileInputStream(postInstall);
            try {
                s = IOUtils.readToString(fis, encoding);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            getLogger().error("Could not read postInstall script file: ", e);
            s = null;
        }
        return s;
    }

    /**
     * Finalizes the package installation.
     * 
     * @param desc - instance of PackageDescriptor.
     * @param status - installation status code.
     */
    private void finalizeInstallation(final PackageDescriptor desc, final InstallationStatus status) {
        // The enum is reduced to the numeric protocol code that the server report carries.
        int statusForDS = status.getProtocolErrorCode();

        try {
            // Storage failures are logged and swallowed, so the server report below is still
            // attempted.
            desc.markToBeReportedInstallation();
            desc.setDsStatus(statusForDS);
            getPackageDescriptorStorage().saveOrUpdate(desc);
        } catch (StorageRuntimeException se) {
            getLogger().error("[PackageInstaller][finalizeInstallation] Problems with package descriptor", se);
        }

        reportPackagesToDsWhenAllDone();
    }

    /**
     * Installs files from package to the target locations on the file system.
     * 
     * @param pack - instance of PcgFile
     * @return installation result ( false if package is failed )
     */
    private boolean installOtherFiles(final PcgFile pack) {
        final List<Chunk> files = pack.getDirectory().getFiles();
        boolean result = true;
        for (final Chunk chunk : files) {
            final File currentFile = new File(chunk.getDestinationName());

            boolean doCopy = true;

            // New destinations are always copied. An existing one is overwritten only if flag 1 is
            // set, or if flag 32 is set and the destination is older. For example, a destination
            // modified at 1000 and an unpacked file at 2000 give olderFilePresent true, so a chunk
            // with only flag 32 is copied.
            if (currentFile.exists()) {

                final boolean olderFilePresent = currentFile.lastModified() < new File(chunk.getUnpackedPath()).lastModified();

                doCopy = chunk.isFlagSet(1) || (chunk.isFlagSet(32) && olderFilePresent);
            }

            if (doCopy) {
                result = copyFile(chunk.getUnpackedPath(), chunk.getDestinationName());
                // The first failed copy stops the loop and returns false, and files already copied
                // stay in place. An empty file list returns true.
                if (!result) {
                    break;
                }
            }
        }

        return result;
    }

    private boolean copyFile(final String source, final String destination) {
        boolean copied = true;
        try {
            getFileSystem().copyFile(source, destination);
        } catch (final IOException e) {
            // An IOException is recorded in the event journal with the source path and turned into
            // false rather than rethrown.
            getJournal().errorEvent(getContext().getString(R.string.str_error_file_io, source));
            copied = false;
        }
        return copied;
    }

    /**
     * Installs all APK files from the package.
     * 
     * @param pack - instance of PcgFile
     * @return installation result ( false if package is failed )
     */
    private boolean installApkFiles(final PcgFile pack) throws PackageAPKException {
        List<Chunk> apks = pack.getDirectory().getApkFiles();
        boolean success = true;

        for (Chunk apk : apks) {
            // Apps already installed are updated; others are installed to the SD card or to
            // internal memory according to the chunk flag. A non-zero result from either call
            // counts as failure.
            final String packageName = getApkPackageName(apk.getUnpackedPath());
            if (getApplicationManager().isApplicationInstalled(packageName)) {
                success = getApplicationManager().updateApplication(apk.getUnpackedPath()) == 0;
            } else {
                success = getApplicationManager().installApplication(apk.getUnpackedPath(),
                        apk.hasInstallToExternalFlag() ? StorageType.SD_CARD
                                : StorageType.INTERNAL_MEMORY) == 0;
            }

            if (!success) {
                // Failure throws instead of returning false, so the method only ever returns true,
                // including for an empty APK list.
                throw new PackageAPKException(packageName, "Failed to install APK");
            }

            // The uninstall lock and auto-start are applied only after that APK installed
            // successfully.
            if (apk.isUninstallationDisabled()) {
                getApplicationManager().disableApplicationUninstallation(packageName);
            }

            if (apk.isAutoRunEnabled()) {
                getApplicationManager().startDefaultPackageActivity(packageName);
            }
        }

        return success;
    }

    /**
     * Grants permissions for all APK files in the package.
     */
    private void grantPermission(final PcgFile pack) throws IOException {
        // Runs before installApkFiles. Each unpacked APK gets mode 420, and both the file and its
        // parent directory get read access.
        List<Chunk> list = pack.getDirectory().getApkFiles();
        for (Chunk chunk : list) {
            getLogger().info("Chunk Path:[%s]", chunk);
            File chunkFile = new File(chunk.getUnpackedPath());
            getFileSystem().grantPermissions(chunkFile, 420);// 0644
            File chunkParent = chunkFile.getParentFile();
            if (null != chunkParent) {
                getFileSystem().grantReadAccess(chunkParent.getAbsolutePath());
            }
            getFileSystem().grantReadAccess(chunk.getUnpackedPath());
        }
    }
}
