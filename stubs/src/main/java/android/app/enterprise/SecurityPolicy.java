// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Device security: the credential storage is usable once the device has a secure lock screen.
 */
public class SecurityPolicy {
    private static final int STATUS_USABLE = 1;
    private static final int STATUS_NO_DEVICE_PASSWORD = 2;

    private final Context context;
    private final java.util.Map<String, byte[]> keystore = new java.util.HashMap<String, byte[]>();

    SecurityPolicy(final Context context) {
        this.context = context;
    }

    public int getCredentialStorageStatus() {
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure() ? STATUS_USABLE : STATUS_NO_DEVICE_PASSWORD;
    }

    public boolean installCertificateToKeystore(final String type, final byte[] value, final String name, final String password) {
        keystore.put(name, value);
        return true;
    }

    public boolean isCertificateInstalled(final String name) {
        return keystore.containsKey(name);
    }

    public boolean removeCertificateFromKeystore(final String name, final boolean caCertificate) {
        return keystore.remove(name) != null;
    }
}
