/*
 * Requests a password compliance check by sending a local broadcast with a fixed action and
 * category. It sends it when checkPolicyCompliance is called directly and again whenever a bus
 * message reaches its subscribed destination. The check itself is done by whatever receives the
 * broadcast.
 */
package net.quaritor.mobicontrol.auth;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Asks for a check of the device password against the policy in force, also whenever the device
 * administrator reports a new password.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET")
public class PasswordPolicyNotificationManager implements MessageListener {

    private final LocalBroadcastManager localBroadcastManager;

    @Inject
    public PasswordPolicyNotificationManager(LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
    }

    public void checkPolicyCompliance() {
        // The action and category must match the receiver's filter; otherwise the broadcast
        // reaches no one and no check runs.
        final Intent checkPwd = new Intent("net.quaritor.mobicontrol.password.PASSWORD_OR_POLICY_CHANGED");
        checkPwd.addCategory("net.quaritor.mobicontrol");
        localBroadcastManager.sendBroadcast(checkPwd);
    }

    @Override
    public void receive(Message message) {
        // The message content is ignored; arrival alone triggers the check.
        checkPolicyCompliance();
    }
}
