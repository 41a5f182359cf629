package net.quaritor.mobicontrol.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

/**
 * Reads a module class's annotations ({@link Id}, {@link CompatibleVendor}, {@link CompatibleMdm},
 * {@link VendorOrPlatformSignatureRequired}) into a {@link ModuleConfiguration}. A module without
 * {@link Id} is identified by its class name, so it is always used.
 */
public class ModuleConfigurationReader {

    public ModuleConfiguration read(Class<?> moduleClass) {
        final Id id = moduleClass.getAnnotation(Id.class);
        final CompatibleVendor vendor = moduleClass.getAnnotation(CompatibleVendor.class);
        final CompatibleMdm mdm = moduleClass.getAnnotation(CompatibleMdm.class);

        final Set<Vendor> vendors = vendor == null
                ? Collections.<Vendor>emptySet() : new HashSet<Vendor>(Arrays.asList(vendor.value()));
        final Set<Mdm> mdms = mdm == null
                ? Collections.<Mdm>emptySet() : new HashSet<Mdm>(Arrays.asList(mdm.value()));

        return new ModuleConfiguration(id == null ? moduleClass.getName() : id.value(), vendors, mdms,
                moduleClass.isAnnotationPresent(VendorOrPlatformSignatureRequired.class));
    }
}
