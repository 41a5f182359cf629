/*
 * Builds on the V2 manager without adding methods: it passes the context, device manager, helper
 * and logger up to MdmV2ApplicationManager and keeps its own references to the context, logger,
 * Environment and FileSystem.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManagerV2;
import net.quaritor.mobicontrol.appcontrol.appinfo.ApplicationInfoHelper;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

public class MdmV3ApplicationManager extends MdmV2ApplicationManager {
    private final Context context;
    private final Logger logger;
    private final Environment environment;
    private FileSystem fileSystem;

    @Inject
    public MdmV3ApplicationManager(final Context context, final EnterpriseDeviceManagerV2 enterpriseDeviceManagerV2,
                                   final ApplicationInfoHelper applicationInfoHelper, final Logger logger,
                                   Environment environment, FileSystem fileSystem) {
        // The parent chain reads the policy from enterpriseDeviceManagerV2, so the
        // ApplicationPolicyV2 cast requirement applies here too.
        super(context, enterpriseDeviceManagerV2, applicationInfoHelper, logger);
        this.context = context;
        this.logger = logger;
        this.environment = environment;
        this.fileSystem = fileSystem;
    }
}
