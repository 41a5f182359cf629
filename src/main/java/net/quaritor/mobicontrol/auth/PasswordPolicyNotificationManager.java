package net.quaritor.mobicontrol.auth;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

/**
 * Asks for a check of the device password against the policy in force.
 */
public class PasswordPolicyNotificationManager {

    private final LocalBroadcastManager localBroadcastManager;

    @Inject
    public PasswordPolicyNotificationManager(LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
    }

    public void checkPolicyCompliance() {
        final Intent checkPwd = new Intent("net.quaritor.mobicontrol.password.PASSWORD_OR_POLICY_CHANGED");
        checkPwd.addCategory("net.quaritor.mobicontrol");
        localBroadcastManager.sendBroadcast(checkPwd);
    }
}
