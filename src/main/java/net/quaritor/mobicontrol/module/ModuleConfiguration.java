/*
 * Describes what a module provides and which configurations accept it. isCompatibleWith filters
 * candidates, and getSpecificity ranks the survivors; GuiceChef uses both. The vendor and MDM sets
 * are copied into unmodifiable EnumSets. equals and hashCode cover all four fields, so the object
 * can serve as a registry map key.
 */
package net.quaritor.mobicontrol.module;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

/**
 * What a module provides ({@link Id}) and the API configurations it may be used with. Empty vendor
 * or MDM sets mean any.
 */
public class ModuleConfiguration {
    /**
     * The weights are distinct powers of two, so each mix of constraints gets its own score from 0
     * to 7. A lone MDM constraint (4) outranks a vendor constraint plus the signature requirement
     * (2 + 1 = 3).
     */
    private static final int MDM_WEIGHT = 4;
    private static final int VENDOR_WEIGHT = 2;
    private static final int SIGNATURE_WEIGHT = 1;

    private final String id;
    private final Set<Vendor> vendors;
    private final Set<Mdm> mdms;
    private final boolean vendorOrSignatureRequired;

    public ModuleConfiguration(String id, Set<Vendor> vendors, Set<Mdm> mdms, boolean vendorOrSignatureRequired) {
        this.id = id;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so empty input goes
        // through noneOf instead. Copying keeps later changes to the caller's set out. A null set
        // throws at isEmpty.
        this.vendors = Collections.unmodifiableSet(vendors.isEmpty() ? EnumSet.noneOf(Vendor.class) : EnumSet.copyOf(vendors));
        this.mdms = Collections.unmodifiableSet(mdms.isEmpty() ? EnumSet.noneOf(Mdm.class) : EnumSet.copyOf(mdms));
        this.vendorOrSignatureRequired = vendorOrSignatureRequired;
    }

    public String getId() {
        return id;
    }

    public boolean isCompatibleWith(ApiConfiguration configuration) {
        if (!vendors.isEmpty() && !vendors.contains(configuration.getVendor())) {
            return false;
        }
        if (!mdms.isEmpty() && !mdms.contains(configuration.getMdm())) {
            return false;
        }
        // When the requirement is set, the configuration passes if it is signed or its vendor is
        // not GENERIC. So GENERIC and unsigned fails, while GENERIC and signed passes.
        return !vendorOrSignatureRequired || configuration.isSigned() || configuration.getVendor() != Vendor.GENERIC;
    }

    /**
     * How narrow the constraints are: an MDM constraint weighs more than a vendor constraint, which
     * weighs more than the vendor-or-signature requirement; 0 means unconstrained.
     */
    public int getSpecificity() {
        // For example, one MDM, no vendors and the requirement set gives 4 + 1 = 5. Two vendors,
        // no MDM and no requirement gives 2.
        int specificity = 0;
        if (!mdms.isEmpty()) {
            specificity += MDM_WEIGHT;
        }
        if (!vendors.isEmpty()) {
            specificity += VENDOR_WEIGHT;
        }
        if (vendorOrSignatureRequired) {
            specificity += SIGNATURE_WEIGHT;
        }
        return specificity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModuleConfiguration)) {
            return false;
        }
        final ModuleConfiguration other = (ModuleConfiguration) o;
        // Set equality ignores order, so a registry map keeps one module per distinct
        // id-and-constraint combination.
        return id.equals(other.id) && vendors.equals(other.vendors) && mdms.equals(other.mdms)
                && vendorOrSignatureRequired == other.vendorOrSignatureRequired;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal configurations always hash alike.
        int result = id.hashCode();
        result = 31 * result + vendors.hashCode();
        result = 31 * result + mdms.hashCode();
        result = 31 * result + (vendorOrSignatureRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ModuleConfiguration{id=" + id + ", vendors=" + vendors + ", mdms=" + mdms
                + ", vendorOrSignatureRequired=" + vendorOrSignatureRequired + '}';
    }
}
