/*
 * Runs the "install" script command in MDM mode. It resolves the first argument to a real path,
 * calls the onPreInstall hook, grants read access to the file, chooses a storage target and then
 * updates or installs the package. The package name is read from the APK manifest: an unreadable
 * name or an already-installed package leads to updateApplication, and otherwise
 * installApplication runs with the chosen storage. Paths containing the substring tested in
 * execute also set a boolean in settings and always go to internal memory. onPostInstall receives
 * the status unless an exception ended the run, in which case FAILED is returned.
 */
package net.quaritor.mobicontrol.appcontrol.command;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.StorageType;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.packager.ApkManifestReader;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Command, which installs an application when MDM is enabled.
 * <p>
 * Optionally it accepts the storage argument; "sdcard" selects the SD card,
 * anything else the internal memory (default).
 * <p>
 * Use the following sequence to install an application stored on the SD card:
 * <ul>
 * <li>IP=&lt;Application path on SDCard with the formatter example: "/sdcard/path to/apk.apk"&gt;
 * <li>ST=sdcard
 * <li>install("%IP%", "%ST%")
 * </ul>
 */
public class MdmInstallCommand implements ScriptCommand {

    public static final String NAME = "install";
    /**
     * The minimum argument count for the storage argument to be read; any third or later argument
     * is ignored.
     */
    public static final int EXPECTED_ARG_COUNT = 2;
    public static final String STORAGE_SDCARD = "sdcard";
    /**
     * Boolean under section "_private", key "topmost". It is set to true before the special-path
     * install and is never reset in this class.
     */
    public static final StorageKey IN_FOREGROUND_KEY = StorageKey.forSectionAndKey(
            "_private", "topmost");

    private final Context context;
    private final ApplicationManager applicationManager;
    private final FileSystem fileSystem;
    private final Environment environment;
    private final Logger logger;
    private final SettingsStorage settingsStorage;

    @Inject
    public MdmInstallCommand(Context context,
                             ApplicationManager applicationManager,
                             FileSystem fileSystem,
                             Logger logger,
                             Environment environment,
                             SettingsStorage settingsStorage) {
        this.context = context;
        this.applicationManager = applicationManager;
        this.fileSystem = fileSystem;
        this.environment = environment;
        this.logger = logger;
        this.settingsStorage = settingsStorage;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // Starts as FAILED, so an exception caught below, whether from the hook, the read-access
        // grant or the installation, makes the method return FAILED.
        CommandResult status = CommandResult.FAILED;

        logger.debug("[MdmInstallCommand][execute] started...");

        try {
            if (args.length < 1) {
                logger.error("app name for install hasn't been recognized");
                status = CommandResult.FAILED;

            } else {
                String apkName = environment.getRealPath(StringUtils.removeQuotes(args[0]));
                logger.debug("[MdmInstallCommand][execute] apkName=%s", apkName);

                // Runs before read access is granted. An InterruptedException thrown by a subclass
                // lands in the catch below, which skips the install and onPostInstall.
                onPreInstall(apkName);

                fileSystem.grantReadAccess(apkName);

                // Case-sensitive, unlike InstallCommand's lowercase check, so only the exact-case
                // substring takes this branch. The storage argument is never consulted in this
                // branch.
                if (apkName.contains("MobiControl")) {
                    logger.debug("[MdmInstallCommand][execute] setting IN_FOREGROUND_KEY to true");
                    settingsStorage.setValue(IN_FOREGROUND_KEY, StorageValue.fromBoolean(true));

                    status = installOrUpgradeApplication(apkName, StorageType.INTERNAL_MEMORY);
                } else {
                    StorageType storage = StorageType.INTERNAL_MEMORY;
                    logger.debug("[MdmInstallCommand][execute] set storage to INTERNAL_MEMORY");

                    // Quotes are stripped and case is folded, so SDCard or "sdcard" selects
                    // SD_CARD. Any other value, or a missing second argument, keeps internal
                    // memory.
                    if ((args.length >= EXPECTED_ARG_COUNT)
                            && StringUtils.removeQuotes(args[1]).toLowerCase().equals(STORAGE_SDCARD)) {
                        storage = StorageType.SD_CARD;
                        logger.debug("[MdmInstallCommand][execute] set storage to SD_CARD");
                    }
                    status = installOrUpgradeApplication(apkName, storage);
                }

                // Called with OK or FAILED whenever the steps above complete without throwing.
                onPostInstall(status);
            }
        } catch (Exception e) {
            // exception can arise either during parsing line or during command execution.
            logger.error("MdmInstallCommand failed ", e);
        }
        return status;
    }

    /**
     * Empty hook for subclasses. Because it may throw InterruptedException, which execute catches,
     * a throw from it results in FAILED.
     */
    protected void onPreInstall(String apkName) throws InterruptedException {
    }

    protected void onPostInstall(CommandResult status) {
    }

    /**
     * Retrieves the APK package name.
     *
     * @param unpackedPath APK resource path.
     * @return package name, or null if it can't be read.
     */
    private String getApkPackageName(final String unpackedPath) {
        // Any exception while reading the manifest, or an unsuccessful parse, yields null, which
        // installOrUpgradeApplication handles by updating.
        try {
            ApkManifestReader reader = new ApkManifestReader(context, unpackedPath);

            if (reader.isParsedSuccessfully()) {
                return reader.getPackageName();
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Installs or upgrades application.
     *
     * @param apkName APK file path.
     * @param storage storage the application is to be installed on.
     */
    private CommandResult installOrUpgradeApplication(String apkName, StorageType storage) {
        int result;

        String packageName = getApkPackageName(apkName);
        logger.debug("[MdmInstallCommand][installOrUpgradeApplication] packageName=%s", packageName);

        // TextUtils.isEmpty covers both null and "", so an unreadable manifest falls back to
        // updateApplication on the file path.
        if (TextUtils.isEmpty(packageName)) {
            logger.debug("[MdmInstallCommand][installOrUpgradeApplication] empty name, updating application...");
            result = applicationManager.updateApplication(apkName);
        } else {
            // A package already present is updated, which ignores the requested storage. Only a
            // new package is installed on the storage chosen in execute.
            if (applicationManager.isApplicationInstalled(packageName)) {
                logger.debug("[MdmInstallCommand][installOrUpgradeApplication] updating application...");
                result = applicationManager.updateApplication(apkName);
            } else {
                logger.debug("[MdmInstallCommand][installOrUpgradeApplication] installing application...");
                result = applicationManager.installApplication(apkName, storage);
            }
        }

        // Only a return code of exactly 0 counts as success, whereas InstallCommand accepts any
        // non-negative code.
        CommandResult status = (result == 0) ? CommandResult.OK : CommandResult.FAILED;
        logger.debug("[MdmInstallCommand][installOrUpgradeApplication] apk installation result:[%d]" +
                " status[%s]", result, status);
        return status;
    }
}
