package net.quaritor.mobicontrol.appcontrol.application;

import android.content.pm.IPackageDeleteObserver;
import android.os.RemoteException;
import android.util.Log;

/**
 * Applications delete observer.
 * 
 * @see android.content.pm.IPackageManager#deletePackage(String packageURI, IPackageDeleteObserver observer, int flags)
 */
class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

	private static final String TAG = "pack";

	private volatile boolean finish;
	/**
	 * Stays -1 until a callback arrives. The boolean callback maps true to 1 and false to -1; the
	 * other callback stores the platform return code unchanged.
	 */
	private volatile int result = -1;

	/**
	 * Getting operation result
	 * 
	 * @return operation result
	 */
	public int getOperationResult() {
		return result;
	}

	public void packageDeleted(final boolean status) throws RemoteException {
		result = status ? 1 : -1;
		Log.e(TAG, String.format("PackageDeleteObserver.packageDeleted: result[%d]", result));
		finish = true;
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public void packageDeleted(final String packageName, final int returnCode) throws RemoteException {
		Log.e(TAG, String.format("PackageDeleteObserver.packageDeleted: package[%s] status[%d]", packageName, returnCode));
		result = returnCode;

		// Set after result, and both fields are volatile, so a waiter that sees finish also sees
		// the result. notifyAll must hold the monitor and wakes the thread waiting in
		// GenericPackageManagerAdapter.
		finish = true;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Checking if operation is finished
	 * 
	 * @return is operation finished
	 */
	public boolean hasResult() {
		return finish;
	}
}
