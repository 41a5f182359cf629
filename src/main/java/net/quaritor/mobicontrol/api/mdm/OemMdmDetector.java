/*
 * Base for vendor detectors: each carries the name matched, ignoring case, against the agent's
 * package suffix, and reports its vendor, current MDM and supported MDM set.
 */
package net.quaritor.mobicontrol.api.mdm;

import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public abstract class OemMdmDetector {
    private final String vendorName;

    protected OemMdmDetector(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public abstract Mdm getMdm() throws MdmNotFoundException;

    public abstract Set<Mdm> getSupportedMdms();

    public abstract Vendor getVendor() throws MdmNotFoundException;

}
