package net.quaritor.mobicontrol.appcontrol.application;

import android.content.pm.IPackageInstallObserver;
import android.os.RemoteException;
import android.util.Log;

/**
 * Applications installer observer.
 * 
 * @see android.content.pm.IPackageManager#installPackage(Uri packageURI, IPackageInstallObserver observer, int flags, String
 *      installerPackageName)
 */
class PackageInstallObserver extends IPackageInstallObserver.Stub {

	/**
	 * Stays 0 until packageInstalled runs; read it only after hasResult returns true.
	 */
	private volatile int result;
	private volatile boolean finished;

	/**
	 * Getting operation result
	 * 
	 * @return operation result
	 */
	public int getOperationResult() {
		return result;
	}

	/**
	 * Checking if operation is finished
	 * 
	 * @return is operation finished
	 */
	public boolean hasResult() {
		return finished;
	}

	public void packageInstalled(final String packageName, final int returnCode) throws RemoteException {
		Log.e("pack", String.format("doInstall: [%s] code [%d]", packageName, returnCode));
		result = returnCode;
		// Written after result, so a thread that sees finished reads the final code. The monitor
		// is held because notifyAll requires it.
		finished = true;
		synchronized (this) {
			notifyAll();
		}
	}
}
