/*
 * Launches the current lockdown profile's auto-launch menu items in response to message-bus
 * events. An activate message on the autolaunch destination arms a flag, and the next resume
 * message on that destination clears it and runs autoLaunch, so each activate produces at most one
 * launch pass. For every menu item marked to auto-launch, autoLaunch posts an apply_configuration
 * message carrying the item's URI back to the autolaunch destination.
 */
package net.quaritor.mobicontrol.lockdown;

import android.os.Bundle;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.lockdown.template.LockdownMenuItem;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Listens on message bus and launches URIs of the current lockdown profile's menu items.
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.lockdown.autolaunch", "net.quaritor.mobicontrol.service.startup"})
public class AutoLaunchListener implements MessageListener {
    private final LockdownStorage lockdownStorage;
    private final Logger logger;
    private final MessageBus messageBus;
    // Armed by activate and consumed by resume; a second resume without a new activate does
    // nothing.
    private boolean autoLaunchOnResume;

    @Inject
    public AutoLaunchListener(final LockdownStorage lockdownStorage, final Logger logger, final MessageBus messageBus) {
        this.lockdownStorage = lockdownStorage;
        this.logger = logger;
        this.messageBus = messageBus;
    }

    public void autoLaunch() {
        LockdownProfile lockdownProfile = lockdownStorage.getCurrentProfile();
        List<LockdownMenuItem> menuItemsList = lockdownProfile.getMenuItemsList();
        for (LockdownMenuItem lockdownMenuItem : menuItemsList) {
            processMenuItem(lockdownMenuItem);
        }
    }

    private void processMenuItem(final LockdownMenuItem lockdownMenuItem) {
        logger.debug("Processing menuItem: " + lockdownMenuItem);
        if (lockdownMenuItem.shouldAutoLaunch()) {
            Bundle bundle = new Bundle();
            bundle.putString("uri", lockdownMenuItem.getUri());
            Message message = Message.forDestinationAndAction(
                    "net.quaritor.mobicontrol.lockdown.autolaunch", "apply_configuration", bundle);
            messageBus.sendMessageSilently(message);
        }
    }

    @Override
    public synchronized void receive(final Message message) throws MessageListenerException {
        // Messages for the startup destination, and any other action including
        // apply_configuration, fall through here with no effect.
        if ("net.quaritor.mobicontrol.lockdown.autolaunch".equals(message.getDestination())) {
            if ("activate".equals(message.getAction())) {
                autoLaunchOnResume = true;
            } else if ("resume".equals(message.getAction()) && autoLaunchOnResume) {
                autoLaunchOnResume = false;
                autoLaunch();
            }
        }
    }
}
