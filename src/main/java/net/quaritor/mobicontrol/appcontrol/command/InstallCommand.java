/*
 * Runs the script "install" command: it strips quotes from the first argument and resolves it to a
 * real path, then either hands the file to the application manager for installation on internal
 * memory or, for paths containing the substring tested in execute, only announces a new version.
 * That announcement grants read access to the file and publishes a notification whose tap opens
 * the system package installer. It also journals the same message and, when lockdown is on outside
 * admin mode, opens a modal install dialog. The version shown comes from the first run of digits
 * in the path.
 */
package net.quaritor.mobicontrol.appcontrol.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.StorageType;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.lockdown.LockdownManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;
import net.quaritor.mobicontrol.notification.NotificationMessage;
import net.quaritor.mobicontrol.notification.NotificationMessageManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.ui.GenericInstallDialogActivity;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Command, which installs an application.
 */
public class InstallCommand implements ScriptCommand {
    /**
     * Same value as MdmInstallCommand.NAME.
     */
    public static final String NAME = "install";

    private final ApplicationManager applicationManager;
    private final EventJournal journal;
    private final Logger logger;
    private final Context context;
    private final FileSystem fileSystem;
	private final Environment environment;

    private final LockdownManager lockdownManager;
    private final AdminModeDirector adminModeDirector;
    private final ModalActivityManager modalActivityManager;
    private final NotificationMessageManager notificationMessageManager;


    @Inject
    public InstallCommand(Context context,
                          ApplicationManager applicationManager,
                          LockdownManager lockdownManager,
                          EventJournal journal,
                          Logger logger,
                          FileSystem fileSystem,
                          Environment environment,
                          AdminModeDirector adminModeDirector,
                          ModalActivityManager modalActivityManager,
                          NotificationMessageManager notificationMessageManager
    ) {
        this.context = context;
        this.applicationManager = applicationManager;
        this.journal = journal;
        this.logger = logger;
        this.fileSystem = fileSystem;
        this.environment = environment;

        this.lockdownManager = lockdownManager;
        this.adminModeDirector = adminModeDirector;
        this.modalActivityManager = modalActivityManager;

        this.notificationMessageManager = notificationMessageManager;
    }

    @Override
    public CommandResult execute(String[] arguments) {
        CommandResult result;
        // Only an empty argument array fails here; a second or later argument is ignored.
        if (arguments.length < 1) {
            getLogger().error("app name for install hasn't been recognized");
            result = CommandResult.FAILED;
        } else {
            String packageName = getEnvironment().getRealPath(StringUtils.removeQuotes(arguments[0]));
            getLogger().debug("[InstallCommand][execute] packageName=%s", packageName);

            // The test is case-insensitive. This branch installs nothing itself and reports FAILED
            // only when installMobiControl catches an IOException.
            if (packageName.toLowerCase().contains("mobicontrol")) {
                result = installMobiControl(packageName) ? CommandResult.OK : CommandResult.FAILED;
            } else {
                // Any non-negative code from installApplication counts as OK and any negative one
                // as FAILED; the storage is always internal memory here.
                result = (getApplicationManager()
                        .installApplication(packageName, StorageType.INTERNAL_MEMORY)) >= 0 ? CommandResult.OK
                        : CommandResult.FAILED;
            }
        }
        return result;
    }

    private boolean installMobiControl(String packageName) {
        boolean succeeded = true;
        try {
            // Done before anything is published. An IOException here skips the notification,
            // journal entry and dialog, and makes the method return false.
            fileSystem.grantReadAccess(packageName);
            // The version argument is an empty string when the path has no digit run of at least
            // three digits (see getVersionFromFile).
            String message = getContext().getString(R.string.str_eventlog_new_version_available, getVersionFromFile(packageName));
            getLogger().debug("[InstallCommand][installMobiControl] message=%s", message);

            // The notification carries the intent from createInstallationIntent, so tapping it
            // opens the package installer on this file.
            NotificationMessage notificationMessage = NotificationMessage.builder()
                    .withMessage(message)
                    .withIntent(createInstallationIntent(packageName))
                    .withDefaultId()
                    .shouldCancelPrevious()
                    .shouldAutoCancel()
                    .build();
            notificationMessageManager.publish(notificationMessage);

            getJournal().infoEvent(message);

            // The modal dialog is added only when lockdown is enabled and admin mode is off.
            // Otherwise the notification and journal entry are the only output.
            if (lockdownManager.isLockdownEnabled() && !adminModeDirector.isAdminMode()) {
                logger.info("[InstallCommand][installMobiControl]agent upgrade: as the device in the lockdown mode, displaying the additional pop-up dialog..");
                displayRequireInstallationDialog(packageName);
            }

        } catch (IOException e) {
            getLogger().error("installMobiControl failed", e);
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Despite its name, the extra "packageName" holds the resolved file path. Android requires
     * NEW_TASK when an activity is started from a Context that is not an Activity.
     */
    private void displayRequireInstallationDialog(String packageName) {
        final Intent intent = new Intent(context, GenericInstallDialogActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("packageName", packageName);
        logger.debug("[InstallCommand][displayRequireInstallationDialog]starting the dialog activity to request the installation of the %s:", packageName);
        modalActivityManager.startModalActivity(context, intent);
    }

    /**
     * Builds an ACTION_VIEW intent with a file URI and the APK MIME type, which Android routes to
     * the package installer. NEW_TASK lets it be fired from a notification or any non-activity
     * context.
     */
    public static Intent createInstallationIntent(String apkNameAndPath) {
        File file = new File(apkNameAndPath);
        Uri myUrl = Uri.fromFile(file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(myUrl, "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return install;
    }

    /**
     * Takes the first run of digits anywhere in the path, directory names included, and formats
     * it. For example, "/sdcard/agent_1350.apk" gives "1350", then "13.50", while
     * "/storage/0/agent_1350.apk" stops at "0" and yields an empty string.
     */
    private static String getVersionFromFile(String apkNameAndPath) {
        String result = "";
        String lowerCaseApkPathAndLink = apkNameAndPath.toLowerCase();
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(lowerCaseApkPathAndLink);
        if (matcher.find()) {
            result = formatVersion(matcher.group());
        }
        return result;
    }

    private static String formatVersion(String version) {
        String result = "";
        // Inserts a dot at the midpoint, rounded down: "123" gives "1.23", "1350" gives "13.50"
        // and "12345" gives "12.345". Runs shorter than three digits return an empty string.
        if (version.length() >= 3) {
            result = new StringBuilder(version).insert(version.length() / 2, ".").toString();
        }
        return result;
    }

    /**
     * execute and the version message reach these collaborators through protected getters, so a
     * subclass overriding a getter changes what those paths use.
     */
    protected EventJournal getJournal() {
        return journal;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected Environment getEnvironment() {
        return environment;
    }

    protected Context getContext() {
        return context;
    }

    protected ApplicationManager getApplicationManager() {
        return applicationManager;
    }
}
