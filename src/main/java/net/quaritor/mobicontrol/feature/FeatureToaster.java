/*
 * Shows restriction messages as short toasts and drops repeats of the same text that arrive close
 * together. showRestrictionMessage stamps the text with the current time and sends it as a local
 * broadcast. The receiver registered in the constructor wraps it in a ToastNotification and posts
 * it to a handler on the main looper, where isToastable compares it with the last valid
 * notification. That last notification lives in a static field, so all instances share it, and
 * each new instance clears it.
 */
package net.quaritor.mobicontrol.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeatureToaster {

	/**
	 * Tags the handler messages; the handler callback returns false for any message with another
	 * code.
	 */
	static final int TOAST_RESTRICTION_MSG = 0xDEADFFFF;

	/**
	 * Window in milliseconds within which an identical message text is not shown again.
	 */
	static final int TOAST_REDUNDANCY_TIMEOUT = 2000;

	static final String INTENT_RESTRICTION_MESSAGE = "net.quaritor.mobicontrol.application.intent.restriction_toast_message";

	static final String EXTRAS_RESTRICTION_TOAST_STRING = "restriction_toast_string";
	static final String EXTRAS_RESTRICTION_TOAST_TIMESTAMP = "restriction_toast_timestamp";

	private final Context applicationContext;
	private final ToastHandler toastHandler;
	private final LocalBroadcastManager localBroadcastManager;

	private static ToastNotification lastToastNotification;

	@Inject
	public FeatureToaster(Context applicationContext, LocalBroadcastManager localBroadcastManager) {
		this.applicationContext = applicationContext;
		this.localBroadcastManager = localBroadcastManager;

		toastHandler = new ToastHandler();
		BroadcastReceiver restrictionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(INTENT_RESTRICTION_MESSAGE)) {
					Message message = new Message();
					message.what = TOAST_RESTRICTION_MSG;
					// A missing timestamp extra reads as 0, which makes the notification invalid,
					// so it is neither shown nor remembered.
					message.obj = new ToastNotification(intent.getExtras().getString(EXTRAS_RESTRICTION_TOAST_STRING),
							intent.getExtras().getLong(EXTRAS_RESTRICTION_TOAST_TIMESTAMP));
					toastHandler.sendMessage(message);
				}
			}
		};

		if (getLastToastNotification() != null) {
			setLastToastNotification(null);
		}

		localBroadcastManager.registerReceiver(
				restrictionReceiver,
				new IntentFilter(INTENT_RESTRICTION_MESSAGE)
		);
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void showRestrictionMessage(String message) {
		// Null or empty text sends no broadcast.
		if (message != null && message.length() > 0) {
			Intent alertIntent = new Intent(INTENT_RESTRICTION_MESSAGE);
			alertIntent.putExtra(EXTRAS_RESTRICTION_TOAST_STRING, message);
			alertIntent.putExtra(EXTRAS_RESTRICTION_TOAST_TIMESTAMP, System.currentTimeMillis());
			localBroadcastManager.sendBroadcast(alertIntent);
		}
	}

	private static ToastNotification getLastToastNotification() {
		return lastToastNotification;
	}

	private static void setLastToastNotification(@Nullable ToastNotification lastToastNotification) {
		FeatureToaster.lastToastNotification = lastToastNotification;
	}

	public static boolean isToastable(@NotNull ToastNotification current,
									  @Nullable ToastNotification previous) {
		// Example: a previous "X" at 1000 ms and a current "X" at 2500 ms differ by 1500, which is
		// under 2000, so the result is false. At 3000 ms the gap reaches 2000 and the result is
		// true. Taking the absolute value makes the order of the two timestamps irrelevant.
		if (previous == null
				|| !previous.isValidToast()
				|| !current.getMessageDescription().equals(previous.getMessageDescription())
				|| Math.abs(previous.getMessageTimestamp() - current.getMessageTimestamp()) >= TOAST_REDUNDANCY_TIMEOUT) {
			return true;
		}
		return false;
	}

	private class ToastHandler extends Handler {
		private ToastHandler() {
			// Binding to the main looper creates the Toast on the UI thread, whatever thread
			// delivered the broadcast.
			super(Looper.getMainLooper(), new Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (message.what != TOAST_RESTRICTION_MSG || message.obj == null) {
						return false;
					}

					boolean success = false;

					ToastNotification toastMsg = (ToastNotification) message.obj;

					if (toastMsg != null && toastMsg.isValidToast()) {
						if (isToastable(toastMsg, getLastToastNotification())) {
							Toast.makeText(applicationContext, toastMsg.getMessageDescription(), Toast.LENGTH_SHORT).show();
						}

						// The notification is stored even when it was suppressed. A message
						// repeated every 1500 ms therefore keeps moving the window forward and
						// stays hidden after it is first shown.
						setLastToastNotification(toastMsg);
						success = true;
					}

					return success;
				}
			});
		}
	}

	static final class ToastNotification {
		private final String messageDescription;
		private final long messageTimestamp;

		ToastNotification(String messageDescription, long messageTimestamp) {
			this.messageDescription = messageDescription;
			this.messageTimestamp = messageTimestamp;
		}

		public String getMessageDescription() {
			return messageDescription;
		}

		public long getMessageTimestamp() {
			return messageTimestamp;
		}

		public boolean isValidToast() {
			return (messageDescription != null) && (messageDescription.length() > 0) && (messageTimestamp > 0);
		}
	}
}
