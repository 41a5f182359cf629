/*
 * Extends the generic manager for LG devices. Install and uninstall work as in the base class,
 * while launch control and the enabled check go to the LG MDM with the injected admin component.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Inject;
import com.lge.mdm.LGMDMManager;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * LG application manager: application launch is allowed or disallowed through the LG MDM;
 * installation goes through Android's package installer as on a generic device.
 */
public class LgMdmApplicationManager extends GenericApplicationManager {

    private final LGMDMManager lgMdmManager;
    private final ComponentName admin;

    @Inject
    public LgMdmApplicationManager(final Context context, final Logger logger, final LGMDMManager lgMdmManager,
                                   @Admin final ComponentName admin) {
        super(context, logger);
        // A null manager fails here at construction, not at the first launch call; admin is not
        // checked.
        Assert.notNull(lgMdmManager, "lgMdmManager parameter can't be null.");
        this.lgMdmManager = lgMdmManager;
        this.admin = admin;
    }

    @Override
    public void enableApplicationLaunch(final String packageName) {
        // Allowing a package means passing true to the LG MDM for that package under this admin;
        // disableApplicationLaunch passes false.
        lgMdmManager.setAllowApplication(admin, packageName, true);
    }

    @Override
    public void disableApplicationLaunch(final String packageName) {
        lgMdmManager.setAllowApplication(admin, packageName, false);
    }

    @Override
    public boolean isApplicationEnabled(final String packageName) {
        // True only when both Android and the LG MDM allow the package. The short-circuit skips
        // the MDM query when the base class already reports it disabled.
        return super.isApplicationEnabled(packageName) && lgMdmManager.getAllowApplication(admin, packageName);
    }
}
