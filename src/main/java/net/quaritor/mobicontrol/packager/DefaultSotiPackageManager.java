/*
 * Turns package descriptors sent to the device into stored state and into install or uninstall
 * work. processPackage parses a descriptor and records it in PackageDescriptorStorage according to
 * its state. install looks the stored descriptor up and then does one of two things: it hands the
 * descriptor to the Scheduler with a PackageInstallSchedule, or it starts PackageInstallerService
 * at once. uninstallPackage cancels any pending schedule for the package before it delegates to
 * the injected uninstaller. The storage, keyed by package name, is the state all these paths
 * share, and any message on the agentWipe destination uninstalls every installed package.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.NotNull;

/**
 * Registers this listener for the agentWipe destination only. receive does not inspect the
 * message, so every delivery runs the uninstall loop.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.agentWipe")
public class DefaultSotiPackageManager implements SotiPackageManager, MessageListener {

    /**
     * The providers are resolved with get() at the point of use, not in the constructor. The
     * installer and uninstaller are therefore obtained only when a report or an uninstall actually
     * happens.
     */
    private final Provider<PackageInstaller> baseInstaller;
    private final Provider<PackageUninstaller> packageUninstaller;

    /**
     * These action and extra keys are read by PackageInstallerService. Install and uninstall
     * intents both carry the package name, the descriptor and a location.
     */
    public static final String ACTION_INSTALL = "net.quaritor.mobicontrol.android.INSTALL";
    public static final String ACTION_UNINSTALL = "net.quaritor.mobicontrol.android.UNINSTALL";

    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_PACKAGE_DESCRIPTOR = "package_descriptor";
    public static final String EXTRA_PACKAGE_LOCATION = "package_path";

    private final Context context;
    private final PackageDescriptorStorage packageDescriptorStorage;
    private final Logger logger;
    private final Environment environment;
    private final Scheduler scheduler;

    @Inject
    public DefaultSotiPackageManager(
            @NotNull final Context context,
            @NotNull final PackageDescriptorStorage packageDescriptorStorage,
            @NotNull final Logger logger,
            @NotNull final Environment environment,
            @NotNull final Scheduler scheduler,
            @NotNull final Provider<PackageInstaller> packageInstaller,
            @NotNull final Provider<PackageUninstaller> packageUninstaller) {
        this.baseInstaller = packageInstaller;
        this.packageUninstaller = packageUninstaller;
        this.context = context;
        this.packageDescriptorStorage = packageDescriptorStorage;
        this.logger = logger;
        this.environment = environment;
        this.scheduler = scheduler;
    }

    @Override
    public int processPackage(final KeyValueString packageDesc, final int index) throws MobiControlException {

        // Parses the descriptor at the given index of the key/value string; its state decides
        // which storage update follows.
        PackageDescriptor packageDescription = PackageDescriptor.valueOf(packageDesc, index);

        int result = 0;

        String packageName = packageDescription.getName();
        switch (packageDescription.getState()) {
            // A Downloaded report only updates a descriptor already stored under the same name. An
            // unknown name is ignored without error.
            case Downloaded:
                PackageDescriptor existingPck = packageDescriptorStorage.findByName(packageName);
                if (existingPck != null) {
                    existingPck.markAsDownloaded();
                    packageDescriptorStorage.update(existingPck);
                }
                break;
            // PendingInstall re-marks the stored descriptor and keeps its stored fields. When none
            // is stored, the freshly parsed descriptor is saved instead, so a later install call
            // can find it.
            case PendingInstall:
                existingPck = packageDescriptorStorage.findByName(packageName);
                if (existingPck != null) {
                    existingPck.markToBeInstalled();
                    packageDescriptorStorage.update(existingPck);
                } else {
                    packageDescriptorStorage.save(packageDescription);
                }
                break;
            case PendingUninstall:
                // For uninstall, the parsed descriptor is replaced by the stored one, so the
                // service receives the stored id and fields. A name that is not in storage is an
                // error rather than a no-op.
                packageDescription = packageDescriptorStorage.findByName(packageName);
                if (packageDescription != null) {
                    packageDescription.markToBeUninstalled();

                    startUninstalling(packageDescription);
                } else {
                    throw new MobiControlException("No package descriptor found for package " + packageName);
                }
                break;
            default:
                // Any state other than the three handled above is rejected.
                throw new IllegalStateException("Invalid package descriptor state: " + packageDescription.getState());
        }

        // Every path that does not throw returns 0.
        return result;
    }

    @Override
    public int install(final String packageName, final boolean isImmediate) {
        // 1. get file name

        File file = new File(packageName);

        // 2. find descriptor
        PackageDescriptor pck = packageDescriptorStorage.findByName(file.getName());
        // The lookup uses only the last path segment of packageName, e.g. app.pcg for
        // /sdcard/in/app.pcg. A miss is logged, and install still returns 0.
        if (pck == null) {
            logger.error("[DefaultSotiPackageManager][install] Package [%s] doesn't exists", packageName);
        } else {
            PackageState state = pck.getState();
            // Only PendingInstall and Downloaded descriptors proceed. Any other state falls
            // through and returns 0 without action.
            if (state == PackageState.PendingInstall || state == PackageState.Downloaded) {
                long packageInstallationTime = DateTimeUtils.convertWindowsTimeToUnixTime(pck.getInstallDate());
                DateTimeUtils.formatDateAndTime(new Date(packageInstallationTime));

                // The schedule derives a device-local instant from the descriptor's install date
                // and UTC flag.
                PackageInstallSchedule schedule = new PackageInstallSchedule(pck);

                logger.debug(
                        "[DefaultSotiPackageManager][install] package [%s], device local time[%s] windows time[%s] time send as utc[%s]installImmediatelly[%s]",
                        pck.getName(), new Date(schedule.getNextTime(System.currentTimeMillis())), pck.getInstallDate(),
                        Boolean.valueOf(pck.getUseUTC() != 0).toString(),
                        Boolean.valueOf(isImmediate).toString());

                // The install is deferred only when a date exists, the caller did not ask for an
                // immediate install, and the computed time is still ahead. For example,
                // forceReinstallPackages passes isImmediate true, so it always reaches the else
                // branch.
                if (pck.hasInstallationDate() && (!isImmediate && !schedule.isPackageScheduledTimePassed())) {
                    // Schedule ids derive from the descriptor id, so an earlier schedule for the
                    // same package is removed before the new one is added.
                    if (scheduler.exists(schedule.getId())) {
                        logger.debug("[DefaultSotiPackageManager][install] Package [%s] installation was previously scheduled. remove ",
                                pck.getName());
                        scheduler.remove(schedule.getId());
                    }
                    logger.debug("[DefaultSotiPackageManager][install] package [%s] is going to be installed on [%s]",
                            pck.getName(), new Date(schedule.getNextTime(System.currentTimeMillis())));
                    scheduler.add(schedule, new PackageInstallScheduleListener(packageName, this));
                    // The descriptor is saved as Downloaded with the deferred status before
                    // reportPackagesToDsWhenAllDone is called, so the report reads the updated
                    // record.
                    pck.markAsDownloaded();
                    pck.setDsStatus(InstallationStatus.DEFFERED.getProtocolErrorCode());
                    packageDescriptorStorage.update(pck);

                    baseInstaller.get().reportPackagesToDsWhenAllDone();
                } else {
                    logger.debug("[DefaultSotiPackageManager][install] start installation of package %s ", pck.getName());
                    // The install path is the app-data package folder joined to the file name by
                    // plain string concatenation. It is not the path the caller passed.
                    startInstallation(pck, environment.getAppDataPkgFolder() + file.getName());
                }
            }
        }

        return 0;
    }

    private void startInstallation(final PackageDescriptor packageDescriptor, final String pathToPackage) {
        // Installation runs in PackageInstallerService. This method only builds and sends the
        // intent and does not wait for the outcome.
        Intent installer = new Intent(context, PackageInstallerService.class);
        installer.setAction(ACTION_INSTALL);
        installer.putExtra(EXTRA_PACKAGE_NAME, packageDescriptor.getName());
        installer.putExtra(EXTRA_PACKAGE_DESCRIPTOR, packageDescriptor);
        installer.putExtra(EXTRA_PACKAGE_LOCATION, pathToPackage);
        context.startService(installer);
    }

    private void startUninstalling(final PackageDescriptor packageDescription) {
        Intent unInstaller = new Intent(context, PackageInstallerService.class);
        unInstaller.setAction(ACTION_UNINSTALL);
        unInstaller.putExtra(EXTRA_PACKAGE_NAME, packageDescription.getName());
        // The location is the literal prefix %tmp% followed by the package name, not a resolved
        // file path.
        unInstaller.putExtra(EXTRA_PACKAGE_LOCATION, "%tmp%" + packageDescription.getName());
        unInstaller.putExtra(EXTRA_PACKAGE_DESCRIPTOR, packageDescription);
        context.startService(unInstaller);
    }

    @Override
    public int uninstallPackage(final String packageName) {

        int result;

        PackageDescriptor desc = packageDescriptorStorage.findByName(packageName);

        if (desc == null) {
            logger.info("Cannot find package descriptor for " + packageName);
            // -1 signals an unknown name. 0 is returned once the uninstaller has been invoked,
            // whatever it does.
            result = -1;
        } else {
            // Builds the same id as PackageInstallSchedule.getId, so a deferred install for this
            // package is cancelled before the uninstaller runs.
            String scheduleId = PackageInstallSchedule.SCHEDULE_ID_PREFIX + Long.toString(desc.getId().longValue());
            if (scheduler.exists(scheduleId)) {
                scheduler.remove(scheduleId);
            }
            packageUninstaller.get().execute(desc, desc.getName());
            result = 0;
        }

        return result;
    }

    @Override
    public void forceReinstallPackages() {
        // Only installed descriptors whose package file still exists in the app-data folder are
        // reinstalled; the others are skipped silently.
        List<PackageDescriptor> pcgList = packageDescriptorStorage.findInstalled();
        for (PackageDescriptor pcg : pcgList) {
            File packageFile = new File(environment.getAppDataPkgFolder() + pcg.getName());
            if (packageFile.exists()) {
                // The descriptor is marked and saved before install is called. install reads the
                // stored record and acts only on PendingInstall or Downloaded states, and
                // isImmediate true bypasses any schedule.
                pcg.markToBeInstalled();
                packageDescriptorStorage.update(pcg);
                install(pcg.getName(), true);
            }
        }
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        logger.debug("[DefaultSotiPackageManager][onRollback] - begin");
        // Fetches the installed descriptors once and uninstalls each by name. Per-package return
        // codes are only logged, so a -1 does not stop the loop.
        List<PackageDescriptor> packageDescriptorList = packageDescriptorStorage.findInstalled();
        logger.debug("[DefaultSotiPackageManager][onRollback] - installed packages: %s", packageDescriptorList);
        for (PackageDescriptor packageDescriptor : packageDescriptorList) {
            int code = uninstallPackage(packageDescriptor.getName());
            logger.debug("[DefaultSotiPackageManager][onRollback] - package: [%s] uninstalled with code %s.", packageDescriptor.getName(),
                    Integer.valueOf(code));
        }
        logger.debug("[DefaultSotiPackageManager][onRollback] - end");
    }
}
