/*
 * Contract for listing running applications and reading one application's details; both calls may
 * fail with ActivityManagerException.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

import java.util.List;

import net.quaritor.mobicontrol.appcontrol.ActivityManagerException;

/**
 * Running applications and their details.
 */
public interface ApplicationInfoManager {

    List<RunningApplicationInfo> getRunningApplications() throws ActivityManagerException;

    RunningApplicationDetails getRunningApplicationDetails(String packageName) throws ActivityManagerException;
}
