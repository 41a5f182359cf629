package net.quaritor.mobicontrol.phone;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

/**
 * Applies the stored call policy, or clears it on wipe.
 * 
 */
public class CallPolicyProcessor extends BaseNotifiableFeatureProcessor
{

    private final CallPolicyManager phoneCallPolicyManager;

    private final CallPolicyStorage policyStorage;

    /**
     * Constructs a new instance of CallPolicyProcessor.
     * 
     * @param phoneCallPolicyManager
     *            instance of {@link CallPolicyManager}
     * @param policyStorage
     *            instance of {@link CallPolicyStorage}
     * @param adminContext
     *            instance of {@link AdminContext}
     */
    @Inject
    public CallPolicyProcessor(final CallPolicyManager phoneCallPolicyManager, final CallPolicyStorage policyStorage,
            final AdminContext adminContext)
    {
        super(adminContext);
        this.phoneCallPolicyManager = phoneCallPolicyManager;
        this.policyStorage = policyStorage;
    }

    /**
     * Pushes the stored policy into the manager; takes effect on the next call-state change.
     */
    @Override
    public void doApply() throws FeatureProcessorException
    {
        phoneCallPolicyManager.updatePolicy(policyStorage.getPolicy());
    }

    /**
     * Wipe installs CallPolicy.empty() in memory only; the stored settings are not touched here.
     */
    @Override
    public void doWipe() throws FeatureProcessorException
    {
        phoneCallPolicyManager.updatePolicy(CallPolicy.empty());
    }

}
