/*
 * Builds the application's Guice injector by first working out which management API and
 * remote-control API are active on the device, then assembling modules around that choice. get()
 * creates the OEM MDM detectors, a certificate-based application signature and an RC detector. It
 * hands them to DefaultAgentConfigurationManager and reads the active configurations from it.
 * Those results feed three module sources: a module exposing the manager itself, an RC module from
 * the subclass's RcModuleFactory, and management modules picked by a GuiceChef recipe over the
 * subclass's ModulesRegistry. Subclasses supply only that registry and that RC factory.
 */
package net.quaritor.mobicontrol.module;

import android.content.Context;
import android.util.Log;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.ApplicationSignature;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.EnterpriseAgentSupportedRcDetector;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.api.mdm.DefaultAgentConfigurationManager;
import net.quaritor.mobicontrol.api.mdm.LenovoMdmDetector;
import net.quaritor.mobicontrol.api.mdm.LgMdmDetector;
import net.quaritor.mobicontrol.api.mdm.MotorolaMdmDetector;
import net.quaritor.mobicontrol.api.mdm.OemMdmDetector;
import net.quaritor.mobicontrol.api.mdm.SamsungMdmDetector;
import net.quaritor.mobicontrol.certificate.CertificateDetector;
import net.quaritor.mobicontrol.logging.LoggingModule;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;

/**
 * Provides an abstract implementation of the factory method for Guice object graph.
 */
public abstract class AbstractInjectorProvider implements Provider<Injector> {

    private final Context context;

    private final String logFilename;

    private final String logTag;

    /**
     * The log file name and tag are handed to LoggingModule when the injector is built; the tag is
     * also used for the two info logs in get().
     */
    protected AbstractInjectorProvider(final Context context, final String logFilename, final String logTag) {
        this.context = context;
        this.logFilename = logFilename;
        this.logTag = logTag;
    }

    @Override
    public Injector get() {
        final List<OemMdmDetector> oemMdmDetectors = getOemMdmDetectors();

        final CertificateDetector certificateDetector = new CertificateDetector(context.getPackageManager());
        final ApplicationSignature applicationSignature = new ApplicationSignature(context, certificateDetector);
        final EnterpriseAgentSupportedRcDetector rcDetector = new EnterpriseAgentSupportedRcDetector(context);

        final AgentConfigurationManager supportedApiManager = new DefaultAgentConfigurationManager(context, oemMdmDetectors, applicationSignature, rcDetector);

        // The active API and RC API are read here for logging. createRcModule and
        // createManagementModules query the manager again, so they act on whatever it returns at
        // that moment.
        final ApiConfiguration apiConfiguration = supportedApiManager.getActive();
        Log.i(logTag, String.format("[AbstractInjectorProvider][get] - active api: %s", apiConfiguration));
        final RcApi rcApi = supportedApiManager.getActiveRemoteControl();
        Log.i(logTag, String.format("[AbstractInjectorProvider][get] - active rc api: %s", rcApi));


        // All modules go into one aggregate, so a binding defined twice across them makes
        // createInjector fail.
        final AggregateModule root = new AggregateModule();
        root.addModule(new SupportedApiManagerModule(supportedApiManager));
        root.addModule(new LoggingModule(logFilename, logTag));
        root.addModule(createRcModule(supportedApiManager));
        root.addModules(createManagementModules(supportedApiManager));
        // In PRODUCTION stage Guice builds singletons eagerly, so binding errors and singleton
        // construction costs surface here rather than on first use.
        return Guice.createInjector(Stage.PRODUCTION, root);
    }

    private List<OemMdmDetector> getOemMdmDetectors() {
        final ArrayList<OemMdmDetector> oemMdmDetectors = new ArrayList<OemMdmDetector>();
        oemMdmDetectors.add(new SamsungMdmDetector(context));
        oemMdmDetectors.add(new LenovoMdmDetector());
        oemMdmDetectors.add(new LgMdmDetector());
        oemMdmDetectors.add(new MotorolaMdmDetector());
        return oemMdmDetectors;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * This is an overridable hook. The default looks up the recipe for the active API
     * configuration and lets it build modules with the stored context.
     */
    protected List<com.google.inject.Module> createManagementModules(final AgentConfigurationManager supportedApiManager) {
        final GuiceRecipe guiceRecipe = createRecipe(supportedApiManager.getActive());
        return guiceRecipe.createModules(context);
    }

    private com.google.inject.Module createRcModule(final AgentConfigurationManager agentConfigurationManager) {
        return createRcModuleFactory().createRcModule(agentConfigurationManager.getActiveRemoteControl(), agentConfigurationManager.getActive());
    }

    /**
     * The registry maps each ModuleConfiguration to a module class, and GuiceChef picks the recipe
     * that matches the given configuration.
     */
    private GuiceRecipe createRecipe(final ApiConfiguration configuration) {
        final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry = createModulesRegistry().getRegistry();
        GuiceChef chef = GuiceChef.from(registry);
        return chef.findRecipeFor(configuration);
    }

    /**
     * Create the {@link ModulesRegistry} for the given application.
     *
     * @return an instance of the <code>ModulesRegistry</code>
     */
    protected abstract ModulesRegistry createModulesRegistry();

    /**
     * Creates the {@link RcModuleFactory} for the given application.
     *
     * @return an instance of the <code>RcModuleFactory</code>
     */
    protected abstract RcModuleFactory createRcModuleFactory();
}
