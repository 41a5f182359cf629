/*
 * Applies and wipes the web filter feature. Apply does nothing unless the Enabled flag is set.
 * When it is set, apply requires the SecureWeb browser package to be enabled, activates the
 * license if needed, reads the full config and hands it to SecureWebManager; a license failure
 * becomes a FeatureProcessorException with a localised message. Wipe applies an empty config, but
 * only when the license can be activated, and activates it first. Rollback messages are dropped
 * before the base class sees them.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.agent.AgentFeature;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.shield.activation.LicenseActivationException;
import net.quaritor.mobicontrol.shield.activation.LicenseActivator;

/**
 * Processor for web filter feature.
 */
public class WebfilterProcessor extends BaseNotifiableFeatureProcessor {
    /**
     * Package whose enabled state is checked on each apply with the filter on.
     */
    private static final String SECUREWEB_BROWSER_PACKAGE = "com.webroot.secureweb";

    private final WebfilterConfigStorage webfilterConfigStorage;
    private final SecureWebManager webfilterManager;
    private final LicenseActivator secureWebLicenseActivator;
    private final ApplicationManager applicationManager;
    private final Context context;
    private final Logger logger;

    /**
     * Constructor.
     *
     * @param webfilterConfigStorage a {@link WebfilterConfigStorage} instance
     * @param secureWebLicenseActivator  a {@link LicenseActivator} instance
     * @param webfilterManager a {@link SecureWebManager} instance
     * @param adminContext an instance of {@link AdminContext}
     * @param applicationManager an instance of {@link ApplicationManager}
     * @param context application context
     * @param logger a {@link Logger} instance
     */
    @Inject
    public WebfilterProcessor(final WebfilterConfigStorage webfilterConfigStorage,
            @Webfilter final LicenseActivator secureWebLicenseActivator, final SecureWebManager webfilterManager,
            final AdminContext adminContext, final ApplicationManager applicationManager,
            final Context context, final Logger logger) {
        // Only adminContext goes to the base class; the other collaborators are kept here.
        super(adminContext);

        this.webfilterConfigStorage = webfilterConfigStorage;
        this.webfilterManager = webfilterManager;
        this.secureWebLicenseActivator = secureWebLicenseActivator;
        this.applicationManager = applicationManager;
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        // Rollback messages are ignored.
        if (message.isSameAction("rollback")) return;

        // Every non-rollback message goes to the base class unchanged.
        super.receive(message);
    }

    @Override
    protected void doWipe() throws FeatureProcessorException {
        // Wiping requires an activatable license; otherwise no config is applied and only a debug
        // line is logged.
        if (secureWebLicenseActivator.canBeActivated()) {
            logger.debug("[WebfilterProcessor][doWipe] Start wiping");

            // Activation precedes the empty apply; a LicenseActivationException here is not caught
            // and propagates out of doWipe.
            secureWebLicenseActivator.activateLicenseIfNeeded();
            webfilterManager.apply(WebfilterConfig.empty());

            logger.debug("[WebfilterProcessor][doWipe] Done wiping");
        } else {
            logger.debug("[WebfilterProcessor][doWipe] Licence has not active yet!!");
        }
    }

    @Override
    protected void doApply()
            throws FeatureProcessorException {
        // When disabled, apply returns without calling the manager, so no config, not even an
        // empty one, is pushed to it.
        final boolean enabled = webfilterConfigStorage.isEnabled();
        logger.debug("[WebfilterProcessor][doApply] - enabled? %s", enabled);

        if (enabled) {
            try {
                // The browser check runs first, so a missing browser fails the apply before any
                // license activation; its FeatureProcessorException passes the catch below
                // untouched.
                ensureSecureWebBrowserInstalled();

                secureWebLicenseActivator.activateLicenseIfNeeded();

                final WebfilterConfig webfilterConfig = webfilterConfigStorage.get();

                webfilterManager.apply(webfilterConfig);
            } catch (LicenseActivationException e) {
                // Wraps the license failure with the web filter feature and a localised message,
                // keeping the original as cause.
                throw new FeatureProcessorException(AgentFeature.WEB_FILTER,
                        context.getString(R.string.webfilter_license_activation_failed), e);
            }
        }
    }

    private void ensureSecureWebBrowserInstalled()
            throws FeatureProcessorException {
        // isApplicationEnabled is the only check; the (Throwable) null cast selects the
        // constructor overload that takes a cause and supplies none.
        if (!applicationManager.isApplicationEnabled(SECUREWEB_BROWSER_PACKAGE)) {
           throw new FeatureProcessorException(AgentFeature.WEB_FILTER,
                   context.getString(R.string.webfilter_browser_not_installed), (Throwable) null);
        }
    }

}
