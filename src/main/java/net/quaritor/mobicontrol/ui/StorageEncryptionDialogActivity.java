/*
 * Asks the user to confirm encryption or decryption of internal or external storage and runs the
 * requested operation when the dialog closes. The isEncrypt and isInternalStorage intent extras
 * pick the title and the message, and they pick the storage steps again in onMessageBoxClosing.
 * That hook, called by the inherited dismiss listener, runs the pre-processing step for the chosen
 * storage, then the common step, then the post-processing step, all through
 * BaseStorageEncryptionProcessor.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.encryption.BaseStorageEncryptionProcessor;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.Assert;

public class StorageEncryptionDialogActivity extends PolicyDialogActivity
{
	@Inject
	private MessageBus messageBus;

	@Inject
	private BaseStorageEncryptionProcessor storageEncryptionProcessor;

	@Override
	protected Dialog getDialog()
	{
		MessageBoxDialog dlg = new MessageBoxDialog(this);
		setTextMessages(dlg);
		setMessageBoxHandler(dlg);
		return dlg;
	}

	protected void setTextMessages(MessageBoxDialog dlg)
	{
		// The intent must carry extras; a missing isEncrypt key reads as false and shows the
		// decryption text.
		boolean isEncrypt = getIntent().getExtras().getBoolean("isEncrypt");
		boolean isBatterySufficient = storageEncryptionProcessor.isBatteryStatusSufficient();
		getLogger().debug("[%s][setTextMessages] isEncrypt=%s, isBatterySufficient=%s", getClass().getSimpleName(), isEncrypt, isBatterySufficient);

		if (isEncrypt)
		{
			dlg.setTitle(getString(R.string.title_encrypt));

			// A low battery replaces the encryption text with the battery warning, which is
			// formatted with the storage name in the same way.
			if (isBatterySufficient)
			{
				dlg.setMessage(getMessage(getString(R.string.content_encrypt)));
			}
			else
			{
				dlg.setMessage(getMessage(getString(R.string.verify_battery)));
			}
		}
		else
		{
			dlg.setTitle(getString(R.string.title_decrypt));
			// The decryption message is used as is, with no storage name filled in.
			dlg.setMessage(getString(R.string.content_decrypt));
		}
	}

	private String getMessage(String unFormattedString)
	{
		boolean isEncryptInternalStorage = getIntent().getExtras().getBoolean("isInternalStorage");
		// The chosen string must take one argument: the system storage label for internal storage,
		// otherwise the external storage label.
		return isEncryptInternalStorage ? String.format(unFormattedString, getString(R.string.system_storage)) : String.format(unFormattedString,
				getString(R.string.external_storage));
	}

	@Override
	protected void onMessageBoxClosing()
	{
		Bundle extras = getIntent().getExtras();
		// Unlike setTextMessages, missing extras are checked here before use.
		Assert.notNull(extras, "extras parameter can't be null.");
		boolean isEncrypt = extras.getBoolean("isEncrypt");
		boolean isInternalStorage = extras.getBoolean("isInternalStorage");
		getLogger().debug("[%s] Got request for %s storage %s", getClass().getSimpleName(), isInternalStorage ? "internal" : "external",
				isEncrypt ? "encryption" : "decryption");

		try
		{
			if (isInternalStorage)
			{
				storageEncryptionProcessor.preProcessInternalStorage(isEncrypt);
			}
			else
			{
				storageEncryptionProcessor.preProcessExternalStorage(isEncrypt);
			}

			// Runs only if the pre-processing step did not throw.
			storageEncryptionProcessor.doEncryptionCommon(isEncrypt, isInternalStorage);
		}
		catch (Exception ex)
		{
			// Any failure in the pre or common step is logged and sent as a DEVICE_ERROR event log
			// message instead of being rethrown.
			getLogger().error("Error processing encryption/decryption, err=%s", ex);
			messageBus.sendMessageSilently(DsMessages.forEventLogMessage("Error processing last encryption/decryption", McEvent.DEVICE_ERROR));
		}

		// The post-processing step runs whether or not the try block threw.
		if (isInternalStorage)
		{
			storageEncryptionProcessor.postProcessInternalStorage(isEncrypt);
		}
		else
		{
			storageEncryptionProcessor.postProcessExternalStorage(isEncrypt);
		}

	}

	protected void setMessageBoxHandler(MessageBoxDialog dlg)
	{
		// Using the inherited listeners ties dismissal to onMessageBoxClosing and to finishing the
		// activity.
		dlg.setOnDismissListener(new InternalOnDismissListener());
		dlg.setOnCancelListener(new InternalOnCancelListener());
	}

}
