/*
 * Adapts the platform enterprise device manager of MDM API 1.x to the project's
 * EnterpriseDeviceManager contract. The three policy facades are built once in the constructor and
 * reused on every getter call. Password and reboot calls go straight through to the platform
 * manager with their arguments unchanged.
 */
package net.quaritor.mobicontrol.android.mdm.facade.v1;

import android.content.ComponentName;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.android.mdm.facade.ApplicationPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;
import net.quaritor.mobicontrol.android.mdm.facade.MiscPolicy;
import net.quaritor.mobicontrol.android.mdm.facade.RoamingPolicy;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Facade over the Samsung enterprise device manager of MDM API 1.x.
 */
public class MdmV1EnterpriseDeviceManager implements EnterpriseDeviceManager {

    /**
     * Fully qualified because the simple name refers to the facade interface this class
     * implements.
     */
    private final android.app.enterprise.EnterpriseDeviceManager enterpriseDeviceManager;
    private final ApplicationPolicy applicationPolicy;
    private final MiscPolicy miscPolicy;
    private final RoamingPolicy roamingPolicy;

    @Inject
    public MdmV1EnterpriseDeviceManager(final android.app.enterprise.EnterpriseDeviceManager enterpriseDeviceManager) {
        // Checked before the calls below dereference it.
        Assert.notNull(enterpriseDeviceManager, "enterpriseDeviceManager parameter can't be null.");
        this.enterpriseDeviceManager = enterpriseDeviceManager;
        // Policies are fetched from the platform once here, so later getters never ask the
        // platform again.
        this.applicationPolicy = new MdmV1ApplicationPolicy(enterpriseDeviceManager.getApplicationPolicy());
        // The MiscPolicy facade wraps the platform restriction policy rather than a policy of its
        // own name.
        this.miscPolicy = new MdmV1MiscPolicy(enterpriseDeviceManager.getRestrictionPolicy());
        this.roamingPolicy = new MdmV1RoamingPolicy(enterpriseDeviceManager.getRoamingPolicy());
    }

    @Override
    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    @Override
    public MiscPolicy getMiscPolicy() {
        return miscPolicy;
    }

    @Override
    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    @Override
    public int getMinPasswordComplexChars(final ComponentName admin) {
        // Password rules are scoped by the given admin component, which is passed through
        // untouched.
        return enterpriseDeviceManager.getMinPasswordComplexChars(admin);
    }

    @Override
    public void setMinPasswordComplexChars(final ComponentName admin, final int value) {
        enterpriseDeviceManager.setMinPasswordComplexChars(admin, value);
    }

    @Override
    public int getPasswordExpires(final ComponentName admin) {
        return enterpriseDeviceManager.getPasswordExpires(admin);
    }

    @Override
    public void setPasswordExpires(final ComponentName admin, final int value) {
        enterpriseDeviceManager.setPasswordExpires(admin, value);
    }

    @Override
    public int getPasswordHistory(final ComponentName admin) {
        return enterpriseDeviceManager.getPasswordHistory(admin);
    }

    @Override
    public void setPasswordHistory(final ComponentName admin, final int value) {
        enterpriseDeviceManager.setPasswordHistory(admin, value);
    }

    @Override
    public void reboot(final String reason) {
        // The reason string goes to the platform unchanged.
        enterpriseDeviceManager.reboot(reason);
    }
}
