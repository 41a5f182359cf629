/*
 * Uninstalls a package delivered as a PCG file and reports the outcome for its descriptor. execute
 * opens the PCG copy in the app-data package folder and extracts it to a temporary path. It then
 * runs the optional pre-uninstall script, removes the APKs and files the package lists, and runs
 * the optional post-uninstall script. Last, it deletes the stored descriptor and the PCG file.
 * Each run of execute that returns normally ends in one status report tagged with the
 * pending-uninstall command.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.hardware.HardwareInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.exception.PackageException;
import net.quaritor.mobicontrol.packager.pcg.Chunk;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.packager.pcg.PcgFile;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.FileUtils;

public class PackageUninstaller extends BaseInstaller implements InstallationAction {
    /**
     * Reads the device id once here and hands it to the base class, which later supplies it
     * through getDeviceId for the status report.
     */
    @Inject
    public PackageUninstaller(Context context,
                              HardwareInfo hwInfo,
                              OutgoingConnection outgoingConnection,
                              ApplicationManager applicationManager,
                              PackageDescriptorStorage packageDescriptorStorage,
                              MessageBus messageBus,
                              EventJournal journal,
                              CommandExecutor commandExecutor,
                              FileSystem fileSystem,
                              Environment environment,
                              Logger logger, ScriptParser scriptParser) {
        super(context,
                hwInfo.getAndroidDeviceId(),
                outgoingConnection,
                applicationManager,
                packageDescriptorStorage,
                messageBus,
                journal,
                commandExecutor,
                fileSystem,
                environment,
                logger, scriptParser);
    }

    /**
     * Status starts as OK and changes only when the pre-uninstall script fails or a
     * PackageException or IOException is caught; the post-uninstall script's result and failures
     * to remove single apps or files leave it unchanged.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    @Override
    public void execute(final PackageDescriptor descriptor, final String pathToFile) {
        // Only the file name of the resolved path is kept: if getRealPath gives a path ending in
        // app.pcg, the package is read from app.pcg inside the app-data package folder, the same
        // file deleted after a successful uninstall.
        final String pcgFileName = FileUtils.joinPath(getEnvironment().getAppDataPkgFolder(),
                new File(getEnvironment().getRealPath(pathToFile)).getName());

        InstallationStatus status = InstallationStatus.OK;
        try {
            PcgFile pack = new PcgFile(pcgFileName, getEnvironment(), getLogger());
            try {
                final String outpath = getTemporaryPath();
                // Extraction must come first because removeApplications reads each APK's package
                // name from its unpacked path.
                pack.extractFiles(outpath);

                // handle scripts
                String preUninstall = pack.getPreUninstallScriptFileName();
                if (preUninstall != null) {
                    status = handleScript(preUninstall);

                    // A pre-uninstall script ending as ABORTED or TERMINATED still lets the
                    // uninstall go ahead; any other non-OK result stops it.
                    if (status == InstallationStatus.ABORTED || status == InstallationStatus.TERMINATED) {
                        status = InstallationStatus.OK;
                    }

                    if (status != InstallationStatus.OK) {
                        // Returning here leaves the apps, files, descriptor and PCG file in place,
                        // after the status is reported.
                        reportUninstallationStatus(descriptor, status.getProtocolErrorCode());
                        return;
                    }
                }

                removeApplications(pack);
                removeInstalledFiles(pack);

                String postUninstall = pack.getPostUninstallScriptFileName();
                if (postUninstall != null) {
                    handleScript(postUninstall);
                }
            } finally {
                // Also runs on the early return, after that status has already been reported, so
                // the package is ended on both paths.
                pack.end();
            }
            // Reached only when the inner block finished without returning or throwing. The
            // descriptor must carry a stored id, or delete throws IllegalArgumentException; delete
            // also resets that id to null.
            getPackageDescriptorStorage().delete(descriptor);
            File pcgFile = new File(pcgFileName);
            pcgFile.delete();
        } catch (PackageException e) {
            status = InstallationStatus.EXCEPTION;
            getLogger().error("Uninstallation failed with Package error: " + e.getMessage());
        } catch (IOException e) {
            status = InstallationStatus.FILE_FAILED;
            getLogger().error("Uninstallation failed with IO error: " + e.getMessage());
        }

        reportUninstallationStatus(descriptor, status.getProtocolErrorCode());
    }

    /**
     * The package name is read from every APK chunk, including ones left installed, before the
     * flag check. If uninstalling is disabled for an app it is enabled first; a non-zero result
     * from uninstallApplication is only logged and the loop moves on.
     */
    private void removeApplications(PcgFile pack) {
        List<Chunk> apks = pack.getDirectory().getApkFiles();
        for (Chunk apk : apks) {
            String packageName = getApkPackageName(apk.getUnpackedPath());
            // chunks with flag 4 set are left installed
            if (!apk.isFlagSet(4)) {
                if (!getApplicationManager().isApplicationUninstallEnabled(packageName)) {
                    getApplicationManager().enableApplicationUninstallation(packageName);
                }
                if (getApplicationManager().uninstallApplication(packageName) != 0) {
                    getLogger().error("Failed to uninstall application: " + packageName);
                }
            }
        }
    }

    /**
     * Missing destination files are skipped without error, and the result of each delete is not
     * checked.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    private static void removeInstalledFiles(PcgFile pack) {
        List<Chunk> files = pack.getDirectory().getFiles();
        for (Chunk file : files) {
            File currentFile = new File(file.getDestinationName());
            // chunks with flag 4 set are left in place
            if (!file.isFlagSet(4) && currentFile.exists()) {
                currentFile.delete();
            }
        }
    }

    /**
     * Sends statusForDS, a protocol error code, with the device id and the PendingUninstall
     * command string.
     */
    private void reportUninstallationStatus(PackageDescriptor desc, int statusForDS) {
        getLogger().debug("Uninstallation completed");
        reportInstallUninstallStatus(getDeviceId(), desc, statusForDS, PackageState.PendingUninstall.getCommand());
    }
}
