/*
 * Supplies the state wrapper with the default bootstrapper and the installer's injector provider.
 * The Handler it passes is bound to the calling thread's Looper.
 */
package net.quaritor.mobicontrol;

import android.os.Handler;

import net.quaritor.mobicontrol.bootstrap.InjectorBootstrapper;

public class InstallerApplication extends BaseApplication {

	@Override
	protected ApplicationStateWrapper createStateWrapper() {
		return new ApplicationStateWrapper(this, InjectorBootstrapper.createDefault(), new InstallerInjectorProvider(this, new Handler()));
	}
}
