/*
 * Detector that never throws. The vendor is recognized only when Build.MANUFACTURER equals a fixed
 * manufacturer string, and the MDM is always NONE, so a match adds just a NONE entry to the
 * compatible list. It also declares the checked exception that detectors throw when no MDM is
 * found.
 */
package net.quaritor.mobicontrol.api.mdm;

import android.os.Build;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class MotorolaMdmDetector extends OemMdmDetector {
    private static final Set<Mdm> MOTOROLA_MDMS = EnumSet.copyOf(Arrays.asList(Mdm.NONE));
    private static final String MANUFACTURE = "Motorola Solutions";
    private static final String MOTOROLA = "motorola";

    public MotorolaMdmDetector() {
        super(MOTOROLA);
    }

    @Override
    public Vendor getVendor() {
        // String.equals is case-sensitive, so a manufacturer with different casing gets GENERIC.
        if (Build.MANUFACTURER.equals(MANUFACTURE)) {
            return Vendor.MOTOROLA;
        }

        return Vendor.GENERIC;
    }

    @Override
    public Mdm getMdm() {
        return detectMdm();
    }

    @Override
    public Set<Mdm> getSupportedMdms() {
        return MOTOROLA_MDMS;
    }

    private static Mdm detectMdm() {
        return Mdm.NONE;
    }


    /*
    throwed when unable to detect Mdm used on device
     */
    public static class MdmNotFoundException extends Exception {
    }
}
