/*
 * Declares silent install by file path and uninstall by application id, each with an optional
 * flags variant, plus a query for whether a package is enabled; the calls may fail remotely or be
 * interrupted while waiting.
 */
package net.quaritor.mobicontrol.appcontrol.application;

import android.os.RemoteException;

/**
 * Silent install and uninstall through the system package service.
 */
public interface PackageManagerAdapter {

    int installApplication(String fileNameAndPath) throws RemoteException, InterruptedException;

    int installApplication(String fileNameAndPath, InstallFlags flags) throws RemoteException, InterruptedException;

    int uninstallApplication(String applicationId) throws RemoteException, InterruptedException;

    int uninstallApplication(String applicationId, int flags) throws RemoteException, InterruptedException;

    boolean getIsApplicationEnabled(String packageName) throws RemoteException;
}
