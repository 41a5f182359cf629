/*
 * Pushes the stored password policy to the device when the authentication feature is applied, and
 * pushes a default policy when it is wiped. Both paths go through process, which hands the policy
 * to PasswordPolicyManager.applyPolicy. A PasswordPolicyException is wrapped in a
 * FeatureProcessorException tagged AUTHENTICATION. Only the apply path then broadcasts a local
 * PASSWORD_OR_POLICY_CHANGED intent, so that compliance is checked again.
 */
package net.quaritor.mobicontrol.auth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.agent.AgentFeature;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

public class PasswordPolicyProcessor extends BaseNotifiableFeatureProcessor {

    private final PasswordPolicyManager passwordPolicyManager;
    private final Context context;
    private final Logger logger;
    private final PasswordPolicyStorage settings;
    private final LocalBroadcastManager localBroadcastManager;

    @Inject
    PasswordPolicyProcessor(PasswordPolicyManager passwordPolicyManager, Logger logger, Context context, PasswordPolicyStorage settings,
                            AdminContext adminContext, LocalBroadcastManager localBroadcastManager) {
        super(adminContext);
        this.context = context;
        this.passwordPolicyManager = passwordPolicyManager;
        this.logger = logger;
        this.settings = settings;
        this.localBroadcastManager = localBroadcastManager;
    }

    @Override
    protected void doWipe() throws FeatureProcessorException {
        try {
            // Wiping does not remove the policy. It resets it to whatever settings.createDefault
            // builds, and that policy is applied through the same path as a stored one.
            PasswordPolicy policy = settings.createDefault();
            process(policy);
        } catch (PasswordPolicyException e) {
            throw new FeatureProcessorException(AgentFeature.AUTHENTICATION, "Error wiping policy", e);
        }
    }

    @Override
    protected void doApply() throws FeatureProcessorException {
        try {
            PasswordPolicy policy = settings.read();
            process(policy);
            // The broadcast follows a successful applyPolicy only; if applying throws, the catch
            // below skips the compliance request.
            requestPolicyComplianceCheck();
        } catch (PasswordPolicyException e) {
            throw new FeatureProcessorException(AgentFeature.AUTHENTICATION, "Error applying policy", e);
        }
    }

    private void process(PasswordPolicy policy) throws PasswordPolicyException {
        logger.debug("[PasswordPolicyProcessor][process] - begin - policy: %s", policy);

        passwordPolicyManager.applyPolicy(policy);

        logger.debug("[PasswordPolicyProcessor][process] - end");
    }

    private void requestPolicyComplianceCheck() {
        final Intent checkPwd = new Intent("net.quaritor.mobicontrol.password.PASSWORD_OR_POLICY_CHANGED");
        // Local broadcasts stay inside this app process. A receiver's filter must list this
        // category as well as the action, because every category on an intent has to appear in the
        // filter for it to match.
        checkPwd.addCategory("net.quaritor.mobicontrol");
        localBroadcastManager.sendBroadcast(checkPwd);
    }

}
