package net.quaritor.mobicontrol.phone;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Call policy: the processor and the manager that watches the calls.
 */
@Id("call-policy")
public class CallPolicyModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CallPolicyManager.class).in(Singleton.class);
        bind(CallPolicyProcessor.class).in(Singleton.class);
    }
}
