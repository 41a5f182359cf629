package net.quaritor.mobicontrol.appcontrol;

import java.util.Collection;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.FeatureProcessor;
import net.quaritor.mobicontrol.util.func.collections.FIterable;
import net.quaritor.mobicontrol.util.func.functions.F;

/**
 * Common base that holds the settings and logger for the blacklist and whitelist processors.
 */
public abstract class BaseProgramControlProcessor implements FeatureProcessor {
    private final ProgramControlSettings settings;
    private final Logger logger;

    protected BaseProgramControlProcessor(final ProgramControlSettings settings, final Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    public ProgramControlSettings getSettings() {
        return settings;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Resolves applications that have to be managed. Macros in the configured package names,
     * such as %browser% or %settings%, are resolved into the package names they stand for.
     *
     * @return set of app package names that are in managed packages list.
     */
    protected Collection<String> getPackagesToBlacklist() {
        // Collecting into a set removes duplicates, so "%browser%" together with
        // "com.android.chrome" yields chrome once. The set does not keep the configured order.
        return FIterable.of(getSettings().getPackageNames())
                .flatMap(resolvePackageNames())
                .toSet();
    }

    /**
     * Adapts the macro resolver to the F interface expected by flatMap.
     */
    private static F<Collection<String>, String> resolvePackageNames() {
        return new F<Collection<String>, String>() {

            @Override
            public Collection<String> f(final String s) {
                return ApplicationMacroResolver.resolvePackageName(s);
            }
        };
    }
}
