/*
 * Installs a type listener that Guice calls for every type it encounters. For classes that carry
 * SubscribeTo and implement MessageListener, it adds an injection listener. After each such
 * instance is injected, that listener registers the instance on the bus under every annotated
 * destination. The bus is a singleton built around the bound Executor.
 */
package net.quaritor.mobicontrol.messagebus;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.util.concurrent.Executor;

/**
 * Binds the {@link MessageBus} and registers on it every {@link MessageListener} the injector
 * creates or injects whose class carries {@link SubscribeTo}, for each of its destinations.
 */
public class NotificationModule extends AbstractModule {
    @Override
    protected void configure() {
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                // Because SubscribeTo is @Inherited, getAnnotation also finds it on subclasses of
                // an annotated class.
                final SubscribeTo subscribeTo = type.getRawType().getAnnotation(SubscribeTo.class);
                if (subscribeTo == null || !MessageListener.class.isAssignableFrom(type.getRawType())) {
                    return;
                }
                // A provider from a TypeEncounter cannot be used until the injector is built, so
                // get() is called only inside afterInjection.
                final Provider<MessageBus> messageBus = encounter.getProvider(MessageBus.class);
                final String[] destinations = subscribeTo.destinations();
                encounter.register(new InjectionListener<I>() {
                    @Override
                    public void afterInjection(I injectee) {
                        // Each injected instance is registered once per destination. An empty
                        // destinations array registers nothing.
                        for (String destination : destinations) {
                            messageBus.get().registerListener(destination, (MessageListener) injectee);
                        }
                    }
                });
            }
        });
    }

    @Provides
    @Singleton
    MessageBus provideMessageBus(Executor executor) {
        // The Singleton scope means every listener, whatever injected it, is registered on this
        // one bus.
        return new MessageBus(executor);
    }
}
