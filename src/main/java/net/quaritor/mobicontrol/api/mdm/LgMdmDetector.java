/*
 * Recognizes the vendor's MDM by whether its manager class can be loaded. A successful
 * Class.forName yields the vendor's single MDM constant and vendor. A missing class makes both
 * getVendor and getMdm throw MdmNotFoundException. The supported set always holds that one MDM.
 */
package net.quaritor.mobicontrol.api.mdm;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class LgMdmDetector extends OemMdmDetector {
    private static final Set<Mdm> LG_MDMS = EnumSet.copyOf(Arrays.asList(Mdm.LG_MDM1));
    private static final String LG_MANAGER_CLASS = "com.lge.mdm.LGMDMManager";

    public LgMdmDetector() {
        super("lg");
    }

    @Override
    public Vendor getVendor() throws MdmNotFoundException {
        if (detectMdm() == Mdm.LG_MDM1) {
            return Vendor.LG;
        }

        return Vendor.GENERIC;

    }

    @Override
    public Mdm getMdm() throws MdmNotFoundException {
        return detectMdm();
    }

    @Override
    public Set<Mdm> getSupportedMdms() {
        return LG_MDMS;
    }

    /**
     * Each call repeats the class lookup; no result is cached.
     */
    private static Mdm detectMdm() throws MdmNotFoundException {
        try {
            Class.forName(LG_MANAGER_CLASS);
        } catch (final ClassNotFoundException e) {
            throw new MdmNotFoundException();
        }

        return Mdm.LG_MDM1;
    }
}
