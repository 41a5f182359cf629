package net.quaritor.mobicontrol.tnc;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Terms and conditions: the processor that hears the device-ready message and the manager of its
 * pending action.
 */
@Id("tnc")
public class TcModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(TcProcessor.class).in(Singleton.class);
        bind(TcNotificationManager.class).in(Singleton.class);
    }
}
