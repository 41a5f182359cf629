/*
 * Tells the user about the device password policy and opens the system screen for setting a new
 * password once the dialog goes away. The intent's password_status extra picks one of four titles,
 * and the message joins a fixed intro with the warning text of the active PasswordPolicy. Before
 * that screen starts, the activity is marked with SystemActivityState.SYSTEM_ACTIVITY_STARTED.
 * getSystemActivityDescriptors lists the settings and face-lock component names tied to setting a
 * lock.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.auth.PasswordPolicy;
import net.quaritor.mobicontrol.auth.PasswordPolicyManager;
import net.quaritor.mobicontrol.common.R;

public class PasswordPolicyDialogActivity extends SystemUiPolicyDialogActivity
{

	/**
	 * Values of the password_status extra; each of the four picks its own dialog title in
	 * getDialog.
	 */
	public static final int PASSWORD_AGE_OK = 0;
	public static final int PASSWORD_EXPIRING = 1;
	public static final int PASSWORD_EXPIRED = 2;
	public static final int PASSWORD_ADMIN_PROMPT_CHANGE = 3;

	public static final String PASSWORD_STATUS = "password_status";

	@Inject
	private PasswordPolicyManager passwordPolicyManager;

	@Override
	protected Dialog getDialog()
	{
		MessageBoxDialog dlg = new MessageBoxDialog(this);

		// The intent must carry extras, since getExtras() is dereferenced directly; a missing key
		// reads as 0, which is PASSWORD_AGE_OK.
		int resultCode = getIntent().getExtras().getInt(PASSWORD_STATUS);
		if (resultCode == PASSWORD_AGE_OK)
		{
			dlg.setTitle(getString(R.string.str_passwordpolicydialog_title));
		}
		else if (resultCode == PASSWORD_EXPIRING)
		{
			dlg.setTitle(getString(R.string.str_passwordexpiringdialog_title));
		}
		else if (resultCode == PASSWORD_EXPIRED)
		{
			dlg.setTitle(getString(R.string.str_passwordexpireddialog_title));
		}
		else if (resultCode == PASSWORD_ADMIN_PROMPT_CHANGE)
		{
			dlg.setTitle(getString(R.string.str_passwordchangedialog_title));
		}

		// The policy text is appended straight after the intro string, with no separator added
		// here.
		String message = getString(R.string.str_passwordpolicydialog_content) + getAuthenticationPolicy();
		dlg.setMessage(message);

		setMessageBoxHandler(dlg);

		return dlg;
	}

	private void setMessageBoxHandler(MessageBoxDialog dlg)
	{
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// A dismiss that happens while the activity is already finishing does not open the
				// password screen.
				if (!isFinishing())
				{
					Intent changePassword = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
					// SINGLE_TOP with CLEAR_TOP reuses a password screen already on the stack
					// instead of stacking a second one.
					changePassword.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					changePassword.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The state is set before startActivity so that it is already in place when
					// the system screen comes up.
					setSystemActivityState(SystemActivityState.SYSTEM_ACTIVITY_STARTED);

					// Open the system screen for setting a new password.
					startActivity(changePassword);
				}
			}
		});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling is turned into a dismiss, so back or an outside touch still leads to
				// the password screen through the dismiss listener.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reads the active policy at call time, so the text matches whatever policy
	 * PasswordPolicyManager holds when the dialog is built.
	 */
	public String getAuthenticationPolicy()
	{
		PasswordPolicy passwordPolicy = passwordPolicyManager.getActivePolicy();
		getLogger().debug("[*] current policy [%s]", passwordPolicy.getPasswordQuality());
		String sPolicy = passwordPolicy.getWarningText(this);
		getLogger().debug("[*] sPolicy [%s]", sPolicy);
		return sPolicy;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Injection runs after super.onCreate, so passwordPolicyManager is null until then and
		// getDialog must not run earlier.
		BaseApplication.getInjector().injectMembers(this);
	}

	@Override
	public List<String> getSystemActivityDescriptors()
	{
		// A new list is built on each call, holding nine component-name strings.
		List<String> activities = new LinkedList<String>();
		activities.add("ComponentInfo{com.android.settings/com.android.settings.SecuritySettings}");
		activities.add("ComponentInfo{com.android.settings/com.android.settings.CredentialStorage}");
		activities.add("ComponentInfo{com.android.settings/com.android.settings.ChooseLockGeneric}");
		activities.add("ComponentInfo{com.android.settings/com.android.settings.ChooseLockPassword}");
		activities.add("ComponentInfo{com.android.settings/com.android.settings.ChooseLockPattern}");
		activities.add("ComponentInfo{com.android.settings/com.android.settings.ChooseLockPatternTutorial}");
		activities.add("ComponentInfo{com.android.settings/com.android.settings.ConfirmLockPassword}");
		activities.add("ComponentInfo{com.android.facelock/com.android.facelock.FaceLockTutorial}");
		activities.add("ComponentInfo{com.android.facelock/com.android.facelock.SetupFaceLock}");
		return activities;
	}
}
