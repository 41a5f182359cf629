package net.quaritor.mobicontrol.logging;

import android.content.Context;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

/**
 * Binds the {@link Logger} writing under the given tag and into the given log file.
 */
public class LoggingModule extends AbstractModule {
    private final String logFilename;
    private final String logTag;

    public LoggingModule(String logFilename, String logTag) {
        this.logFilename = logFilename;
        this.logTag = logTag;
    }

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    Logger provideLogger(Context context) {
        return new Logger(context, logFilename, logTag);
    }
}
