/*
 * Applies the T&C configuration as a wipeable feature processor and reacts to the device-ready bus
 * message. apply() reads the stored state. When terms exist it shows the notification and, unless
 * the state is permissive, requests the dialog without forcing it over a hidden main screen. When
 * the state is NO_TC it removes the notification and tells the user if the T&C screen is open. On
 * device-ready, once terms are accepted or absent, the agent state is cleared to NO_PENDING_TC and
 * a device-admin notification is added if admin is inactive.
 */
package net.quaritor.mobicontrol.tnc;

import javax.inject.Inject;

import net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.processor.WipeableFeatureProcessor;

/**
 * This subscription string must match the destination tested in receive, or updateAgentTcState
 * never runs.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY")
public class TcProcessor extends WipeableFeatureProcessor {
	private final TcStorage storage;
	private final TcManager manager;
	private final MessageBus messageBus;
	private final Logger logger;
	private final DeviceAdministrationManager deviceAdministrationManager;
	private final DeviceAdminNotificationManager adminNotificationManager;

	@Inject
	public TcProcessor(TcStorage storage, TcManager manager, MessageBus messageBus, Logger logger,
	                   DeviceAdministrationManager deviceAdministrationManager,
	                   DeviceAdminNotificationManager adminNotificationManager) {
		this.storage = storage;
		this.manager = manager;
		this.messageBus = messageBus;
		this.logger = logger;
		this.deviceAdministrationManager = deviceAdministrationManager;
		this.adminNotificationManager = adminNotificationManager;
	}

	@Override
	public void apply() throws FeatureProcessorException {
		if (storage.getState() != TcState.NO_TC) {
			manager.showTcNotification();
			TcState state = storage.getState();
			if (!state.isPermissive()) {
				// With false, the activity opens only while the main screen is marked visible; the
				// pending state is stored either way.
				manager.showDialog(false);
			}
		} else {
			manager.removeTcNotification();
			//if the TC dialog is visible then TC was removed so notify the user 
			if (storage.isTcVisible()) {
				manager.showTcRemovedDialog();
			}
		}
	}

	@Override
	public void wipe() throws FeatureProcessorException {
		//nothing to wipe here (TC state will be checked during the apply method)
	}

	@Override
	public void receive(Message message) throws MessageListenerException {
		// The base class handles every message first; only the device-ready destination adds the
		// agent-state update.
		super.receive(message);
		if (message.isSameDestination("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY")){
			updateAgentTcState();
		}
	}

	private void updateAgentTcState(){
		logger.debug("[TcProcessor][updateAgentTcState] - begin");
		if (shouldUpdateAgentState()){
			logger.debug("[TcProcessor][updateAgentTcState] - updating agent state");
			storage.setAgentTcState(AgentTcState.NO_PENDING_TC);
			// After the terms are settled, the user is prompted to activate device administration
			// only if it is not already active.
			if (!deviceAdministrationManager.isAdminActive()){
				adminNotificationManager.addNotification();
			}
		}
		logger.debug("[TcProcessor][updateAgentTcState] - end");
	}

	/**
	 * All three conditions must hold: a state value is stored, the agent is not already
	 * NO_PENDING_TC, and the state is NO_TC or ACCEPTED. For example, with state ACCEPTED and
	 * agent POST_ENROLLMENT_TC_PENDING it returns true. The next device-ready message then finds
	 * NO_PENDING_TC and returns false, so the update and notification happen once per transition.
	 */
	private boolean shouldUpdateAgentState(){
		return !storage.isTcStateNull() &&
				storage.getAgentTcState() != AgentTcState.NO_PENDING_TC &&
				storage.isTcAccepted();
	}
}
