package net.quaritor.mobicontrol.ui;

import java.util.List;

/**
 * A policy prompt that hands the user over to a system screen (e.g. the screen that sets a new
 * password). Once that screen is started the prompt has done its work and closes when it loses
 * the foreground, instead of staying modal over the system screen.
 */
public abstract class SystemUiPolicyDialogActivity extends PolicyDialogActivity
{
	public enum SystemActivityState
	{
		SYSTEM_ACTIVITY_NOT_STARTED,
		SYSTEM_ACTIVITY_STARTED
	}

	private SystemActivityState systemActivityState = SystemActivityState.SYSTEM_ACTIVITY_NOT_STARTED;

	protected void setSystemActivityState(SystemActivityState systemActivityState)
	{
		getLogger().debug("[SystemUiPolicyDialogActivity] system activity state: %s", systemActivityState);
		this.systemActivityState = systemActivityState;
	}

	/**
	 * The system screens (as ComponentName.toString()) this prompt may hand the user over to.
	 */
	public abstract List<String> getSystemActivityDescriptors();

	@Override
	protected boolean doFinishOnPause()
	{
		return systemActivityState == SystemActivityState.SYSTEM_ACTIVITY_STARTED;
	}
}
