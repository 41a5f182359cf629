/*
 * Drives the terms-and-conditions flow, with all state kept in TcStorage. showDialog marks the
 * terms pending and moves the agent state onto the first- or post-enrollment pending track, then
 * launches TcActivity through the injected intent provider. checkAndShowDialog runs that path only
 * when the stored state is not permissive. The other methods hand the T&C notification to
 * TcNotificationManager and show a removal message through MessageBoxCommand.
 */
package net.quaritor.mobicontrol.tnc;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.script.command.MessageBoxCommand;
import net.quaritor.mobicontrol.util.Assert;

/**
 * This TcManager class contains the main business logic for T&C module.
 */
public class TcManager {
	private final TcStorage storage;
	private final Context context;
	private final TcNotificationManager tcNotificationManager;
	private final TcIntentProvider intentProvider;
	private final MessageBoxCommand messageBoxCommand;

	@Inject
	public TcManager(Context context, TcStorage storage, TcNotificationManager tcNotificationManager,
			TcIntentProvider intentProvider, MessageBoxCommand messageBoxCommand) {
		Assert.notNull(storage, "storage parameter can't be null.");
		this.storage = storage;
		this.context = context;
		this.tcNotificationManager = tcNotificationManager;
		this.intentProvider = intentProvider;
		this.messageBoxCommand = messageBoxCommand;
	}

	/**
	 * Shows the T&C activity
	 * @param isShowIfMainActivityNotVisible if set then the T&C activity is shown even when the MainActivity
	 *                                       is not visible
	 */
	public void showDialog(boolean isShowIfMainActivityNotVisible) {
		// The state is written as pending before any visibility check, so it is recorded even when
		// no activity is launched below.
		storage.setState(TcState.PENDING_FOR_ACCEPTANCE);
		AgentTcState agentTcState = storage.getAgentTcState();
		// Each of the five listed states moves to POST_ENROLLMENT_TC_PENDING. Any other state,
		// FIRST_ENROLLMENT_TC_PENDING included, falls to the default and stays on the
		// first-enrollment track.
		switch(agentTcState){
			case FIRST_ENROLLMENT_TC_ACCEPTED:
			case POST_ENROLLMENT_TC_REJECTED:
			case POST_ENROLLMENT_TC_ACCEPTED:
			case POST_ENROLLMENT_TC_PENDING:
			case NO_PENDING_TC:
				//post enrollment state
				storage.setAgentTcState(AgentTcState.POST_ENROLLMENT_TC_PENDING);
				break;
			default:
				//first enrollment state
				storage.setAgentTcState(AgentTcState.FIRST_ENROLLMENT_TC_PENDING);
		}
		// A true argument forces the launch; otherwise the activity opens only while the stored
		// main-visible flag is set.
		if (isShowIfMainActivityNotVisible || storage.isMainVisible()) {
			context.startActivity(intentProvider.provideIntent(context));
		}
	}

	/**
	 * Returns false and does nothing when the stored state is permissive. Otherwise it forces the
	 * dialog through showDialog(true) and returns true.
	 */
	public boolean checkAndShowDialog() {
		boolean result = true;
		if (storage.getState().isPermissive()){
			result = false;
		} else {
			showDialog(true);
		}

		return result;
	}

	public void showTcNotification() {
		tcNotificationManager.showTcNotification();
	}

	public void removeTcNotification() {
		tcNotificationManager.removeTcNotification();
	}

	public void showTcRemovedDialog() {
		// The message box command gets a one-element argument array holding the localized removal
		// text.
		String[] msgBoxCmdArgs = {context.getString(R.string.tc_removed_dialog_text)};
		messageBoxCommand.execute(msgBoxCmdArgs);
	}

	/**
	 * VisibleForTesting which provides intent to TC Activity
	 */
	@VisibleForTesting
	public static class TcIntentProvider {
		public Intent provideIntent(Context context) {
			Intent tcIntent = new Intent(context, TcActivity.class);
			// The injected Context may not be an Activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
			tcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return tcIntent;
		}
	}
}
