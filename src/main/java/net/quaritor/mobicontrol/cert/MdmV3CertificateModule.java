/*
 * Certificate module variant for Samsung devices with MDM 3 or MDM 4. It keeps every binding of
 * CertificateModule under the same id and replaces only the credential storage manager.
 */
package net.quaritor.mobicontrol.cert;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Certificates on Samsung MDM 3 devices: the device keystore through the security policy.
 */
@Id("certificate")
@CompatibleMdm({Mdm.SAMSUNG_MDM3, Mdm.SAMSUNG_MDM4})
@CompatibleVendor(Vendor.SAMSUNG)
public class MdmV3CertificateModule extends CertificateModule {

    @Override
    protected void bindCredentialStorageManager() {
        // Called from the inherited configure in place of the generic keystore binding.
        bind(CredentialStorageManager.class).to(MdmV3CredentialStorageManager.class).in(Singleton.class);
    }
}
