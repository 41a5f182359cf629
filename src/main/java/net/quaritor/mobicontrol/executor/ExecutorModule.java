package net.quaritor.mobicontrol.executor;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Binds the {@link Executor} that runs the application's background work.
 */
public class ExecutorModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    Executor provideExecutor() {
        return Executors.newCachedThreadPool();
    }
}
