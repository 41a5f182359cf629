/*
 * Routes apply and wipe through AdminContext.execute by wrapping doApply and doWipe in a runnable
 * named after the concrete class, so a subclass supplies only the work. As a bus listener it acts
 * only on the feature destination's wipe action and ignores everything else, apply included, so a
 * subclass that needs apply or rollback overrides receive. A failing wipe is rethrown as a
 * MessageListenerException.
 */
package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.BaseAdminRunnable;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;

/**
 * A feature processor whose apply and wipe run with the device admin active. From the feature
 * destination it handles only "wipe"; subclasses handle the other actions themselves.
 */
public abstract class BaseAdminFeatureProcessor implements FeatureProcessor, MessageListener {
    /**
     * Shared destination and action names that subclasses match in their own receive.
     */
    protected static final String FEATURE_DESTINATION = "net.quaritor.mobicontrol.feature";
    protected static final String APPLY = "apply";
    protected static final String WIPE = "wipe";
    protected static final String ROLLBACK = "rollback";

    private final AdminContext adminContext;

    protected BaseAdminFeatureProcessor(final AdminContext adminContext) {
        this.adminContext = adminContext;
    }

    @Override
    public void apply() throws FeatureProcessorException {
        // The runnable's name is the class name plus the step, e.g. "MyProcessor.apply" for a
        // subclass named MyProcessor.
        adminContext.execute(new BaseAdminRunnable<FeatureProcessorException>(getClass().getSimpleName() + ".apply") {
            @Override
            public void run() throws FeatureProcessorException {
                doApply();
            }
        });
    }

    @Override
    public void wipe() throws FeatureProcessorException {
        adminContext.execute(new BaseAdminRunnable<FeatureProcessorException>(getClass().getSimpleName() + ".wipe") {
            @Override
            public void run() throws FeatureProcessorException {
                doWipe();
            }
        });
    }

    protected abstract void doApply() throws FeatureProcessorException;

    protected abstract void doWipe() throws FeatureProcessorException;

    protected AdminContext getAdminContext() {
        return adminContext;
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        // Both checks must hold, so a wipe action on any other destination is ignored.
        if (message.isSameDestination(FEATURE_DESTINATION) && message.isSameAction(WIPE)) {
            try {
                wipe();
            } catch (FeatureProcessorException e) {
                throw new MessageListenerException(e);
            }
        }
    }
}
