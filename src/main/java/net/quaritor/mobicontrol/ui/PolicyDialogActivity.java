/*
 * Base activity for policy prompts that each show one dialog supplied by a subclass. onCreate
 * injects the logger and sets the dialog_activity layout, and onPostCreate shows dialog id 0,
 * which onCreateDialog resolves through getDialog. The two inner listeners let a subclass run its
 * work in onMessageBoxClosing and then finish the activity when the dialog closes.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.modalactivity.ModalActivity;

public abstract class PolicyDialogActivity extends ModalActivity
{
	private static final int DIALOG = 0;

	@Inject
	private Logger logger;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BaseApplication.getInjector().injectMembers(this);
		getLogger().debug("[*] onCreate");

		setContentView(R.layout.dialog_activity);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		showDialog(DIALOG);
	}

	protected abstract Dialog getDialog();

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return id == DIALOG ? getDialog() : super.onCreateDialog(id);
	}

	/**
	 * Hook called from InternalOnDismissListener before the activity finishes; it does nothing by
	 * default.
	 */
	protected void onMessageBoxClosing()
	{
	}

	protected Logger getLogger()
	{
		return logger;
	}

	protected void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	protected class InternalOnDismissListener implements DialogInterface.OnDismissListener
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			onMessageBoxClosing();
			// Calls the hook first, so the subclass work runs before the dialog is dismissed and
			// finish is requested.
			dialog.dismiss();
			finish();
		}
	}

	protected class InternalOnCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Unlike the dismiss listener, this path calls finish without calling
			// onMessageBoxClosing directly.
			dialog.dismiss();
			finish();
		}
	}
}
