package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Runs work that needs the device administrator role only while the agent holds it. The role is
 * read from Android at start and then followed through {@link #activateAdmin()} and
 * {@link #deactivateAdmin()}, which {@link DeviceAdmin} calls on the admin events.
 */
@Singleton
public class AdminContext {

    private final Logger logger;
    private volatile boolean adminActive;

    @Inject
    public AdminContext(DeviceAdministrationManager deviceAdministrationManager, Logger logger) {
        Assert.notNull(deviceAdministrationManager, "deviceAdministrationManager parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.logger = logger;
        this.adminActive = deviceAdministrationManager.isAdminActive();
    }

    public void activateAdmin() {
        logger.debug("[AdminContext][activateAdmin]");
        adminActive = true;
    }

    public void deactivateAdmin() {
        logger.debug("[AdminContext][deactivateAdmin]");
        adminActive = false;
    }

    public <E extends Exception> void execute(BaseAdminRunnable<E> runnable) throws E {
        if (adminActive) {
            runnable.run();
        } else {
            logger.warn("[AdminContext][execute] device admin is not active, skipping %s", runnable.getName());
        }
    }

    public <T, E extends Exception> T execute(BaseAdminRunnableWithResult<T, E> runnable) throws E {
        if (adminActive) {
            return runnable.run();
        }
        logger.warn("[AdminContext][execute] device admin is not active, %s gives %s", runnable.getName(), runnable.getDefaultResult());
        return runnable.getDefaultResult();
    }
}
