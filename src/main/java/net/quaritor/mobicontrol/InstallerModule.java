/*
 * Guice module with the installer's concrete bindings: device info, storage, administration,
 * backup, events and the enrollment UI. It receives the context, the Handler and the Version from
 * InstallerInjectorProvider and binds them as fixed instances. Bindings marked Singleton give one
 * object per injector; unscoped bindings build a new object at each injection point.
 */
package net.quaritor.mobicontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.SotiApplication;
import net.quaritor.Version;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.DefaultAdministrationManager;
import net.quaritor.mobicontrol.admin.DefaultDeviceAdminHelper;
import net.quaritor.mobicontrol.admin.DeviceAdmin;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
import net.quaritor.mobicontrol.admin.DeviceAdminHelper;
import net.quaritor.mobicontrol.admin.DeviceAdminHelperProvider;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.agent.Agent;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.agent.DefaultAgentManager;
import net.quaritor.mobicontrol.agent.McSetupFinder;
import net.quaritor.mobicontrol.backup.BackupService;
import net.quaritor.mobicontrol.backup.BackupServiceImpl;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.hardware.DefaultHardwareInfo;
import net.quaritor.mobicontrol.hardware.DefaultMemoryInfo;
import net.quaritor.mobicontrol.hardware.DefaultNetworkInfo;
import net.quaritor.mobicontrol.hardware.DefaultTelephonyInfo;
import net.quaritor.mobicontrol.hardware.HardwareInfo;
import net.quaritor.mobicontrol.hardware.MemoryInfo;
import net.quaritor.mobicontrol.hardware.NetworkInfo;
import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.notification.NotificationMessageManager;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.ui.InstallerActivityController;
import net.quaritor.mobicontrol.ui.enrollment.BaseEnrollmentActivityController;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentAuthenticationHelper;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentForm;
import net.quaritor.mobicontrol.util.AndroidEnvironment;
import net.quaritor.mobicontrol.util.DefaultFileSystem;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

public class InstallerModule extends AbstractModule {

	private final Context context;

	private final Handler handler;

	private final Version version;

	public InstallerModule(final Context context, final Handler handler, final Version version) {
		this.context = context;
		this.handler = handler;
		this.version = version;
	}

	@Override
	protected void configure() {
		// Every injection of Handler gets this same instance, which posts to the thread that
		// created it.
		bind(Handler.class).toInstance(handler);
		bind(Version.class).toInstance(version);
		// Anything asking for an @Agent String gets this app's own package name.
		bind(String.class).annotatedWith(Agent.class).toInstance(context.getPackageName());

		// The @Admin ComponentName points at DeviceAdminAdapter in this package; it identifies the
		// device-admin receiver.
		bind(ComponentName.class).annotatedWith(Admin.class).toInstance(new ComponentName(context, DeviceAdminAdapter.class));

		// A just-in-time binding of the concrete class, scoped so that the whole injector shares
		// one database helper.
		bind(DatabaseHelper.class).in(Singleton.class);

		bind(SotiApplication.class).to(SotiGuiInformerImpl.class).in(Singleton.class);
		bind(AgentManager.class).to(DefaultAgentManager.class).in(Singleton.class);
		bind(McSetupFinder.class).in(Singleton.class);
		// HardwareInfo, MemoryInfo, NetworkInfo and FileSystem are unscoped, so each injection
		// gets a fresh object; TelephonyInfo below is shared.
		bind(HardwareInfo.class).to(DefaultHardwareInfo.class);
		bind(MemoryInfo.class).to(DefaultMemoryInfo.class);
		bind(NetworkInfo.class).to(DefaultNetworkInfo.class);
		bind(TelephonyInfo.class).to(DefaultTelephonyInfo.class).in(Singleton.class);
		bind(FileSystem.class).to(DefaultFileSystem.class);
		bind(NotificationMessageManager.class).in(Singleton.class);
		bind(BackupService.class).to(BackupServiceImpl.class).in(Singleton.class);
		bind(EventJournal.class).in(Singleton.class);
		
		// Scoping the concrete helper as a singleton lets DeviceAdminHelperProvider hand back one
		// shared instance.
		bind(DefaultDeviceAdminHelper.class).in(Singleton.class);
        // The provider decides which DeviceAdminHelper to return. The Singleton scope caches its
        // first result, so get() runs at most once per injector.
        bind(DeviceAdminHelper.class).toProvider(DeviceAdminHelperProvider.class).in(Singleton.class);

		// Receivers injected with @Admin get the single shared DeviceAdmin instance.
		bind(BroadcastReceiver.class).annotatedWith(Admin.class).to(DeviceAdmin.class).in(Singleton.class);

		bind(DeviceAdministrationManager.class).to(DefaultAdministrationManager.class).in(Singleton.class);
		bind(Environment.class).to(AndroidEnvironment.class).in(Singleton.class);
		
		bind(UpdateProgressBarManager.class).in(Singleton.class);
		
		// Enrollment code written against BaseEnrollmentActivityController gets the installer's
		// controller. The controller, the authentication helper and the form are each shared, so
		// state entered during enrollment persists across injections.
		bind(BaseEnrollmentActivityController.class).to(InstallerActivityController.class).in(Singleton.class);
		bind(EnrollmentAuthenticationHelper.class).in(Singleton.class);
		bind(EnrollmentForm.class).in(Singleton.class);
	}
}
