/*
 * Reports the vendor's MDM by whether a known manager class can be loaded. If Class.forName finds
 * it, getMdm returns the vendor's single MDM constant and getVendor the matching vendor. Otherwise
 * MdmNotFoundException propagates from both methods. The supported set always holds that one MDM.
 */
package net.quaritor.mobicontrol.api.mdm;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class LenovoMdmDetector extends OemMdmDetector {
    private static final Set<Mdm> LENOVO_MDMS = EnumSet.copyOf(Arrays.asList(Mdm.LENOVO_MDM1));
    private static final String LENOVO_MANAGER_CLASS = "com.lenovo.android.app.admin.LenovoDevicePolicyManager";

    public LenovoMdmDetector() {
        super("lenovo");
    }

    @Override
    public Vendor getVendor() throws MdmNotFoundException {
        if (detectMdm() == Mdm.LENOVO_MDM1) {
            return Vendor.LENOVO;
        }

        return Vendor.GENERIC;
    }

    @Override
    public Mdm getMdm() throws MdmNotFoundException {
        return detectMdm();
    }

    @Override
    public Set<Mdm> getSupportedMdms() {
        return LENOVO_MDMS;
    }

    /**
     * Each call repeats the class lookup; no result is cached.
     */
    private static Mdm detectMdm() throws MdmNotFoundException {
        try {
            Class.forName(LENOVO_MANAGER_CLASS);
        } catch (final ClassNotFoundException e) {
            throw new MdmNotFoundException();
        }

        return Mdm.LENOVO_MDM1;
    }

}
