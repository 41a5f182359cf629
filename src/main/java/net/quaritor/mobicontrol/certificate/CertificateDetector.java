/*
 * Looks up an installed package through PackageManager and hashes its first signature with SHA-1
 * into a hex string. A failure of any step (unknown package, no signatures, missing algorithm)
 * surfaces as SignatureNotFoundException.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Reads the signing certificate of an installed package.
 */
public class CertificateDetector {
    private final PackageManager packageManager;

    public CertificateDetector(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * Gives the SHA-1 of the package's (first) signing certificate as 40 upper-case hex digits.
     */
    public String getSignatureHash(String packageName) throws SignatureNotFoundException {
        final PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SignatureNotFoundException("package not found: " + packageName, e);
        }
        final Signature[] signatures = info.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new SignatureNotFoundException("no signature for package: " + packageName);
        }
        try {
            // Only signatures[0] is hashed, so a package with several signers is identified by the
            // first one alone. SHA-1 gives 20 bytes, hence 40 hex digits.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into the range 0 to 255, so -1 becomes
                // 255 and prints as FF. Locale.US keeps the digits ASCII whatever the device
                // locale.
                hex.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureNotFoundException("SHA-1 not available", e);
        }
    }
}
