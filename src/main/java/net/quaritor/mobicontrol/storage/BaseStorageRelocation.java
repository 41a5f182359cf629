/*
 * Moves the app's database folder and a set of app folders to a target location, and replaces each
 * original with a symbolic link made by shell commands. The constructor records once whether the
 * databases entry in the app data directory is absent, a real folder or already a link.
 * relocateStorage then picks a path from that status and from whether the target database folder
 * exists. Subclasses supply the copy from the default location, the relocation-required test and
 * the data restore. Every run ends by setting ownership and permissions across the whole target
 * tree.
 */
package net.quaritor.mobicontrol.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileOps;
import net.quaritor.mobicontrol.util.FileSystem;

public abstract class BaseStorageRelocation {

    private static final String SHELL_CMD_LN = "ln -s ";

    private static final String SHELL_CMD_LS = "ls -l ";

    private static final String SYMBOL_LINK_PREFIX_LSL = "l";

    private static final String BLANK_CHAR = " ";

    private static final String OWNER_GROUP_SEPARATOR = ".";

    private static final String DATABASE_DIRECTOR_NAME = "databases";

    private static final String SHARED_PREFERENCE_FOLDER_NAME = "shared_prefs";

    /**
     * Status values from checkAgentStatus: 0 when the databases entry is not found or the listing
     * fails, 1 when it is a real folder, 2 when it is a link.
     */
    private static final int AGENT_RELOCATION_REQUIRED_FLAG = 1;

    private static final int AGENT_RELOCATED_FLAG = 2;

    private static final int DEVICE_RESET_FLAG = 0;

    private final int agentStatus;

    private final Context context;

    private final String databaseName;

    private final FileSystem fileSystem;

    private final String targetLocation;

    private final Environment environment;

    /**
     * Original app folder paths, filled once by initAppFolders; each is moved under the target by
     * its last path name.
     */
    private final List<String> appFolders = new ArrayList<String>();

    private final Logger logger;

    abstract void copyDefaultToTarget();

    public abstract boolean isRelocationRequired();

    protected abstract void restoreAgentData();


    public BaseStorageRelocation(final Context context, final String databaseName, final String targetPath,
                                final FileSystem fileSystem, final Environment environment, final Logger logger) {

        this.context = context;
        this.databaseName = databaseName;
        this.fileSystem = fileSystem;
        this.targetLocation = targetPath;
        this.environment = environment;
        this.logger = logger;

        // Both run in the constructor, so the status is a snapshot taken before any relocation and
        // relocateStorage never refreshes it.
        initAppFolders();

        agentStatus = checkAgentStatus();
    }

    /**
     * Lists the app data directory with ls -l and looks for lines mentioning databases. A matching
     * line that starts with l, such as lrwxrwxrwx ... databases -> target path, gives 2 and ends
     * the scan. A matching line that starts with d gives 1. Any exception, including a failure to
     * start ls, leaves 0.
     */
    private int checkAgentStatus() {

        int result = DEVICE_RESET_FLAG;

        try {

            final Process process = Runtime.getRuntime().exec(SHELL_CMD_LS + new File(getDefaultDatabaseLocation()).getParent());

            final BufferedReader ingStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {

                String lsStr;

                while ((lsStr = ingStream.readLine()) != null) {

                    if (lsStr.contains(DATABASE_DIRECTOR_NAME)) {

                        result = AGENT_RELOCATION_REQUIRED_FLAG;

                        if(isSymbolLinkFile(lsStr)) {
                            result = AGENT_RELOCATED_FLAG;
                            break;
                        }
                    }
                }
            }
            finally {

                ingStream.close();

                process.destroy();
            }

        }
        catch (final Exception e) {

            logger.error("[%s][isDeviceReset] - failed with err = %s", getClass(), e);
        }

        return result;
    }

    protected String getTargetDatabaseLocation() {

        return targetLocation + File.separatorChar + DATABASE_DIRECTOR_NAME;
    }

    /**
     * shared_prefs is taken as a sibling of the files folder, both inside the app data directory.
     */
    private void initAppFolders() {

        final String filesFolder = context.getFilesDir().getPath();

        final String sharedPrefsFolder = context.getFilesDir().getParent() + File.separatorChar + SHARED_PREFERENCE_FOLDER_NAME;

        appFolders.add(filesFolder);
        appFolders.add(sharedPrefsFolder);

        appFolders.add(environment.getAppContentFolder());
        appFolders.add(environment.getAppDataFolder());
        appFolders.add(environment.getAppDataKioskFolder());
        appFolders.add(environment.getAppDataPkgFolder());
        appFolders.add(environment.getAppDataTmpFolder());
        appFolders.add(environment.getAppDataSharedFolder());
        appFolders.add(environment.getScriptFolder());
    }

    /**
     * Status 1 copies the default data to the target before the existence check, so anything that
     * copy creates counts in the check. With a target database folder present, links are rebuilt
     * only for status 0 or 1, and restoreAgentData runs first when chown to the current uid fails;
     * status 2 leaves the links as they are. With no target folder, a fresh relocation creates it
     * and links everything.
     */
    public void relocateStorage() {

        if(isUpgradeFrom903()) {

            logger.error("[%s][restoreAgentData] it is an upgrade", getClass());

            // copy databases from default.
            copyDefaultToTarget();
        }

        if (isTargetExists()) {

            if(isDeviceReset() || isUpgradeFrom903()) {

                if(isAgentUidChanged()) {

                    restoreAgentData();
                }

                linkDatabaseStorage();

                createAndLinkAppFolders();
            }
        }
        else {

            doCleanStorageRelocation();
        }

        applyStorageOwnershipAndPermission();
    }

    private boolean isUpgradeFrom903() {

        return agentStatus == AGENT_RELOCATION_REQUIRED_FLAG;
    }

    /**
     * A successful chown of the target database folder to this app's uid is taken to mean the uid
     * still matches. A nonzero exit code or any exception yields true, which makes relocateStorage
     * restore the agent data.
     */
    private boolean isAgentUidChanged() {

        boolean isUidChanged = true;

        try {

            final String uid = String.valueOf(context.getApplicationInfo().uid);

            final Process process = Runtime.getRuntime().exec(new String[]{"chown", uid, getTargetDatabaseLocation()});

            try {

                if (process.waitFor() == 0) {

                    isUidChanged = false;
                }
            }
            finally {

                process.destroy();
            }
        }
        catch (final Exception e) {

            logger.error("[%s][isAgentUidChanged] - failed with err = %s", getClass(), e);
        }

        return isUidChanged;
    }

    protected void applyStorageOwnershipAndPermission() {

        final String uid = String.valueOf(context.getApplicationInfo().uid);

        // The owner string uses the user.group form with the app uid for both, for example
        // 10123.10123.
        final String owner = uid + OWNER_GROUP_SEPARATOR + uid;

        setFolderOwnerAndPermission(new File(getTargetLocation()), owner);
    }

    /**
     * Walks the tree depth first: each file gets 0660, read and write for owner and group, and
     * each directory gets 0771 after its contents. When listFiles returns null, only the root
     * itself is changed.
     */
    private void setFolderOwnerAndPermission(final File rootFolder, final String owner) {

        final File[] listOfFiles = rootFolder.listFiles();

        if (listOfFiles != null) {

            for (final File file : listOfFiles) {

                if (file.isDirectory()) {

                    setFolderOwnerAndPermission(file, owner);
                }
                else {

                    // 0660
                    fileSystem.grantPermissions(file, 0660);

                    fileSystem.grantOwnership(file, owner);
                }
            }
        }

        // 0771
        fileSystem.grantPermissions(rootFolder, 0771);

        fileSystem.grantOwnership(rootFolder, owner);
    }

    public String getTargetLocation() {

        return targetLocation;
    }

    private void doCleanStorageRelocation() {

        try {

            // Links are made only when mkdirs creates the folder, so a failure leaves the default
            // storage in place.
            if (createTargetDatabaseStorage()) {

                linkDatabaseStorage();

                createAndLinkAppFolders();
            }
        }
        catch (final Exception e) {

            logger.error("[%s][doCleanStorageRelocation] - failed with err = %s", getClass(), e);
        }
    }

    private boolean createTargetDatabaseStorage() {

        return new File(getTargetDatabaseLocation()).mkdirs();
    }

    private void linkDatabaseStorage() {

        final String defaultDatabaseLocation = getDefaultDatabaseLocation();

        final File defaultFolder = new File(defaultDatabaseLocation);

        // Sibling that holds the real folder while the link is made, for example
        // databases_relocating.
        final File keptFolder = new File(defaultDatabaseLocation + "_relocating");

        boolean linked = false;

        try {

            // The real folder must be gone before ln -s. Otherwise ln would create the link inside
            // the existing directory. It is moved aside and put back if the link is not created.
            if (!defaultFolder.renameTo(keptFolder)) {

                // If the rename fails, the default folder is deleted with its contents so that the
                // link path is free.
                getFileSystem().deleteFolder(defaultFolder);
            }

            // ln -s takes the target first, so the default path becomes a link pointing to the
            // target database folder.
            final StringBuilder builder = new StringBuilder(SHELL_CMD_LN)
                    .append(getTargetDatabaseLocation())
                    .append(BLANK_CHAR)
                    .append(defaultDatabaseLocation);

            final Process process = Runtime.getRuntime().exec(builder.toString());

            try {

                linked = process.waitFor() == 0;
            }
            finally {

                process.destroy();
            }

            if (linked) {

                if (keptFolder.exists()) {

                    getFileSystem().deleteFolder(keptFolder);
                }
            }
            else {

                logger.error("[%s][linkDatabaseStorage] - ln failed", getClass());

                keptFolder.renameTo(defaultFolder);
            }

        }
        catch (final Exception e) {

            logger.error("[%s][linkDatabaseStorage] - failed with err = %s", getClass(), e);

            // After a successful link, the moved folder must not be renamed back over the link.
            if (!linked) {

                keptFolder.renameTo(defaultFolder);
            }
        }
    }

    /**
     * For each app folder, the target is the target location plus the folder's last name, so
     * /data/data/pkg/files maps to target/files. A folder whose target cannot be created is
     * skipped and kept. Otherwise the source is deleted with its contents, with nothing copied,
     * and is replaced by a link; the ln exit code is not checked. An exception stops the remaining
     * folders.
     */
    private void createAndLinkAppFolders() {

        try {

            for (final String folderName : appFolders) {

                final File sourceFolder = new File(folderName);

                final String targetFolder = getTargetLocation() + File.separator + new File(folderName).getName();

                final File tf = new File(targetFolder);

                if(!tf.exists()) {

                    if(!tf.mkdirs()) {

                        continue;
                    }
                }

                getFileSystem().deleteFolder(sourceFolder);

                final String cmd = SHELL_CMD_LN + targetFolder + BLANK_CHAR + sourceFolder.getPath();

                final Process process = Runtime.getRuntime().exec(cmd);

                try {

                    process.waitFor();
                }
                finally {

                    process.destroy();
                }
            }
        }
        catch (final Exception e) {

            logger.error("[%s][createAndLinkAppFolders] - failed with err = %s", getClass(), e);
        }
    }

    /**
     * True when the listing found no databases entry, or failed, while the target database folder
     * exists.
     */
    public boolean isDeviceReset() {

        return agentStatus == DEVICE_RESET_FLAG && isTargetExists();
    }

    /**
     * Parent of the database file, which is the databases folder; checkAgentStatus lists this
     * folder's own parent.
     */
    protected String getDefaultDatabaseLocation() {

        return context.getDatabasePath(databaseName).getParent();
    }

    /**
     * ls -l puts the file type first, and l marks a symbolic link.
     */
    private static boolean isSymbolLinkFile(final String lsLine) {

        return lsLine.startsWith(SYMBOL_LINK_PREFIX_LSL);
    }

    /**
     * Checks through FileSystem's FileOps; a plain file at that path counts as missing.
     */
    private boolean isTargetExists() {

        final FileOps tf = fileSystem.getFileOps(getTargetDatabaseLocation());

        return tf.exists() && tf.isDirectory();
    }

    public Logger getLogger() {

        return logger;
    }

    public FileSystem getFileSystem() {

        return fileSystem;
    }

}
