/*
 * Keeps a record of which managed applications had uninstallation blocked, so that a feature
 * rollback can lift the block and a later apply can restore it. Messages on the feature
 * destination drive it. On "rollback" it scans the installed applications, saves the names of
 * managed packages that cannot be uninstalled into a settings section, then enables uninstallation
 * for each. On "apply" it reads that list back, deletes the section and disables uninstallation
 * again for each name. Both paths run inside the admin context, and a FeatureProcessorException is
 * rethrown as a MessageListenerException.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.BaseAdminRunnable;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

@SubscribeTo(destinations = {"net.quaritor.mobicontrol.feature"})
public class UninstallationLockHandler implements MessageListener {

	// Layout of the saved section: KEY_COUNT holds the number of entries, and KEY_PACKAGE plus a
	// zero-based index holds each name. For example, two packages give count=2, package_0 and
	// package_1.
	private static final String KEY_COUNT = "count";
	private static final String STORED_BLOCKED_SECTION = "stored_blocked_uninst";
	private static final String KEY_PACKAGE = "package_";

	private final ApplicationManager appManager;
	private final SettingsStorage settings;
	private final Logger logger;
	private final AdminContext adminContext;

	@Inject
	public UninstallationLockHandler(final ApplicationManager appManager, final SettingsStorage settings,
	                                 final Logger logger, final AdminContext adminContext) {
		Assert.notNull(appManager, "appManager parameter can't be null.");
		Assert.notNull(settings, "settings parameter can't be null.");
		Assert.notNull(logger, "logger parameter can't be null.");
		Assert.notNull(adminContext, "adminContext parameter can't be null.");

		this.appManager = appManager;
		this.settings = settings;
		this.logger = logger;
		this.adminContext = adminContext;
	}

	@Override
	public void receive(final Message message) throws MessageListenerException {
		try {
			// Comparing the constant against the action keeps a null action from throwing; it
			// matches neither branch and the message is ignored.
			if ("rollback".equals(message.getAction())) {
				onRollback();
			} else if ("apply".equals(message.getAction())) {
				onApply();
			}
		} catch (FeatureProcessorException e) {
			throw new MessageListenerException(e);
		}
	}

	private void onRollback() throws FeatureProcessorException {
		adminContext.execute(new BaseAdminRunnable<FeatureProcessorException>(getClass() + ".onRollback") {

			@Override
			public void run() {
				List<String> blockedApplications = filterBlocked(appManager.getApplicationsInfo());
				// The list is saved before any change because once uninstallation is enabled,
				// filterBlocked would no longer select these packages, and apply needs the names
				// to block them again.
				storeListOfBlockedApplications(blockedApplications);
				for (final String packageName : blockedApplications) {
					logger.debug("Enabling uninstallation of package [%s]", packageName);
					appManager.enableApplicationUninstallation(packageName);
				}
			}
		});
	}

	private void onApply() throws FeatureProcessorException {
		adminContext.execute(new BaseAdminRunnable<FeatureProcessorException>(getClass() + ".onRollback") {

			@Override
			public void run() {
				List<String> appsToRestore = getStoredAppList();
				for (final String packageName : appsToRestore) {
					logger.debug("Disabling uninstallation of package [%s]", packageName);
					appManager.disableApplicationUninstallation(packageName);
				}
			}
		});
	}

	private void storeListOfBlockedApplications(final List<String> blockedApplications) {
		SettingsStorageSection section = new SettingsStorageSection(STORED_BLOCKED_SECTION);
		section.put(KEY_COUNT, StorageValue.fromInt(blockedApplications.size()));
		int index = 0;
		for (final String pack : blockedApplications) {
			section.put(KEY_PACKAGE + index, StorageValue.fromString(pack));
			index++;
		}

		settings.setSection(section);
	}

	private List<String> getStoredAppList() {
		SettingsStorageSection section = settings.getSection(STORED_BLOCKED_SECTION);
		List<String> result = new ArrayList<String>(section.size());

		// A missing count reads as 0, so an apply with no earlier rollback yields an empty list
		// and changes nothing. Entries whose string is absent are skipped rather than added as
		// null.
		int count = section.get(KEY_COUNT).getInteger(0);
		for (int i = 0; i < count; i++) {
			String app = section.get(KEY_PACKAGE + i).getString(null);
			if (app != null) {
				result.add(app);
			}
		}

		// The section is deleted after reading, so each saved list is restored at most once; a
		// second apply finds count 0.
		settings.deleteSection(STORED_BLOCKED_SECTION);
		return result;
	}

	private static List<String> filterBlocked(List<ApplicationInfo> applicationsBaseInfo) {
		ArrayList<String> result = new ArrayList<String>();
		for (final ApplicationInfo app : applicationsBaseInfo) {
			// Only managed packages that currently block uninstallation qualify. An unmanaged app,
			// or a managed one that is already uninstallable, is left out and so is neither
			// unlocked nor relocked.
			if (app.isManaged() && !app.isUninstallationEnabled()) {
				result.add(app.getPackageName());
			}
		}
		return result;
	}
}
