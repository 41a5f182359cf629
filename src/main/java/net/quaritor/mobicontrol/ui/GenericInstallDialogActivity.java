/*
 * Shows a MessageBoxDialog titled and worded from string resources that asks the user to confirm a
 * generic install, and when the box closes installs the package named by the launching intent's
 * EXTRA_PACKAGE_NAME into internal memory through ApplicationManager. getDialog sets the text
 * first, then attaches separate dismiss and cancel listener instances before returning the dialog.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Dialog;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.StorageType;
import net.quaritor.mobicontrol.common.R;

/**
 * Asks the user to confirm installing the package passed in {@link #EXTRA_PACKAGE_NAME}.
 */
public class GenericInstallDialogActivity extends PolicyDialogActivity
{
	public static final String EXTRA_PACKAGE_NAME = "packageName";
	@Inject
	private ApplicationManager applicationManager;

	/*
	 * (non-Javadoc)
	 * @see net.quaritor.mobicontrol.ui.PolicyDialogActivity#getDialog()
	 */
	@Override
	protected Dialog getDialog()
	{
		MessageBoxDialog msg = new MessageBoxDialog(this);
		setTextMessages(msg);
		setMessageBoxHandler(msg);
		return msg;
	}

	protected void setTextMessages(MessageBoxDialog msg)
	{
		msg.setTitle(getString(R.string.str_install_generic_dialog_title));
		msg.setMessage(getString(R.string.str_install_generic_dialog_message));
	}

	@Override
	protected void onMessageBoxClosing()
	{
		// getStringExtra returns null when the extra is missing; the value goes to the logger and
		// installer without a check.
		final String packageFileName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
		getLogger().info("installing the application: %s", packageFileName);
		// The storage target is always internal memory, whatever the package.
		getApplicationManager().installApplication(packageFileName, StorageType.INTERNAL_MEMORY);

	}

	protected void setMessageBoxHandler(MessageBoxDialog msg)
	{
		// Dismiss and cancel each get their own listener instance from the parent class.
		msg.setOnDismissListener(new InternalOnDismissListener());
		msg.setOnCancelListener(new InternalOnCancelListener());
	}

	protected ApplicationManager getApplicationManager()
	{
		return applicationManager;
	}

	protected void setApplicationManager(ApplicationManager applicationManager)
	{
		this.applicationManager = applicationManager;
	}

}
