/*
 * Shows a single alert dialog described by a MessageBoxParams extra and reports which button was
 * pressed through setDialogResult before finishing. onCreate reads the parameters into fields,
 * onPostCreate asks for the dialog, and onCreateDialog builds it from those fields, so the fields
 * must be filled before the dialog is shown. When the parameters carry a positive auto-close
 * timeout, the timeout is handed to ModalActivity, and each timer tick rewrites the dialog title
 * with the remaining count.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.dialog.MessageBoxParams;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.modalactivity.ModalActivity;

public class MessageBoxDialogActivity extends ModalActivity
{

	/**
	 * Upper bound for showing the countdown in the title; larger remaining values leave the title
	 * plain.
	 */
	private static final int MAX_TIME_TO_BE_DISPLAYED = 30;

	private String message;
	private String title;
	private int icon;
	private int _type;
	/**
	 * True when no auto-close timeout was given, so only a button press ends the dialog; read by
	 * doFinishOnPause.
	 */
	private boolean needsOKToClose;

	private static final int DLG_MESSAGE_BOX = 1;
	@Inject
	private Logger logger;
	/**
	 * Kept from newMessageBox so timer ticks can retitle the dialog that is showing.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BaseApplication.getInjector().injectMembers(this);

		// A relaunch from the recents list carries no fresh parameters, so it opens Main and
		// finishes instead of reading the extra.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			startActivity(new Intent(this, Main.class));
			finish();
		}
		else
		{

			MessageBoxParams dlgParams = getIntent().getParcelableExtra("params");
			logger.debug("Got params: %s", dlgParams);
			message = dlgParams.getMessage();
			icon = dlgParams.getIconType().getResourceId();
			this._type = dlgParams.getType();
			String titleString = dlgParams.getTitle();
			// An empty or null title falls back to the application name.
			if (TextUtils.isEmpty(titleString))
			{
				titleString = getString(R.string.app_name);
			}
			this.title = titleString;
			int autocloseTimeout = dlgParams.getAutocloseTimeout();
			// A timeout of zero or less means no auto-close: the dialog stays until a button is
			// pressed.
			if (autocloseTimeout > 0)
			{
				setDefaultTimeout(autocloseTimeout);
				setTimeoutResultCode(dlgParams.getTimeoutResultCode());
				needsOKToClose = false;
			}
			else
			{
				needsOKToClose = true;
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		showDialog(DLG_MESSAGE_BOX);
	}

	@Override
	protected void onTimerTick(int timeLeft)
	{
		updateTitle(timeLeft);
	}

	private void updateTitle(int timeLeft)
	{
		// Ticks can arrive before onCreateDialog has stored the dialog, so a null dialog is
		// skipped.
		if (dialog != null)
		{
			// With a title of "Update", 12 seconds left gives "Update  12", while 45 left (above
			// 30) or 0 left gives just "Update".
			if (timeLeft > 0 && timeLeft <= MAX_TIME_TO_BE_DISPLAYED)
			{
				dialog.setTitle(title + "  " + timeLeft);
			}
			else
			{
				dialog.setTitle(title);
			}
		}
	}

	/**
	 * Finishes without calling setDialogResult, unlike the dialog buttons.
	 */
	public void onOkClick(View view)
	{
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return id == DLG_MESSAGE_BOX ? newMessageBox() : super.onCreateDialog(id);
	}

	private Dialog newMessageBox()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setIcon(icon);
		// 4: yes/no buttons, 32: OK/cancel buttons, anything else: a single OK button
		if (_type == 4)
		{
			buildYesNoButtons(alertBuilder);

		}
		else if (_type == 32)
		{
			buildOKCancelButtons(alertBuilder);

		}
		else
		{

			// A single OK button, which reports RESULT_OK the same way as the OK button of the
			// OK/Cancel layout.
			alertBuilder.setPositiveButton(R.string.messagebox_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					setDialogResult(Activity.RESULT_OK);
					finish();
				}
			});
		}
		// The stored dialog is the one updateTitle changes on later ticks.
		dialog = alertBuilder.create();

		return dialog;
	}

	private void buildOKCancelButtons(AlertDialog.Builder alertBuilder)
	{
		alertBuilder.setPositiveButton(R.string.messagebox_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				setDialogResult(Activity.RESULT_OK);
				finish();
			}
		});

		alertBuilder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// cancel rather than dismiss, so any cancel listener also runs before the result
				// is set.
				dialog.cancel();
				setDialogResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	private void buildYesNoButtons(AlertDialog.Builder alertBuilder)
	{
		alertBuilder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				logger.debug("[MessageBoxDialogActivity] OK button pressed, closing dialog");
				dialog.dismiss();
				setDialogResult(Activity.RESULT_OK);
				finish();
			}
		});
		alertBuilder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				logger.debug("[MessageBoxDialogActivity] cancel button pressed, closing dialog");
				dialog.cancel();
				setDialogResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected boolean doFinishOnPause()
	{
		// Finishes on pause only when an auto-close timeout was set and it has run out; a dialog
		// that needs OK stays open through a pause.
		return !needsOKToClose && (getTimeLeft() <= 0);
	}
}
