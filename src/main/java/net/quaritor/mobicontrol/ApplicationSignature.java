/*
 * Decides whether the running package is signed with one of two fixed certificate hashes, or with
 * the same certificate as the "android" system package. Hashes come from the injected
 * CertificateDetector, looked up by package name. A lookup failure is logged, and the check then
 * answers false.
 */
package net.quaritor.mobicontrol;

import android.content.Context;
import android.util.Log;

import net.quaritor.mobicontrol.certificate.CertificateDetector;
import net.quaritor.mobicontrol.certificate.SignatureNotFoundException;

public class ApplicationSignature {

	private final CertificateDetector detector;
	private final Context context;
	private static final String SOTI_DEBUG_HASH_SIGNATURE = "27196E386B875E76ADF700E7EA84E4C6EEE33DFA";
	private static final String SOTI_RELEASE_HASH_SIGNATURE = "38ACD18C795012FC5B86F487E2402B0E1FB29472";

	public ApplicationSignature(final Context context,
			final CertificateDetector detector) {
		this.detector = detector;
		this.context = context;
	}

	/**
	 * Returns true only when the package's hash equals one of the two constants. If the lookup
	 * throws, hash stays null, neither equals() call matches, and the result is false.
	 */
	public boolean isSotiSignature() {
		boolean result = false;
		String hash = null;
		try {
			hash = detector.getSignatureHash(context.getPackageName());
		} catch (SignatureNotFoundException e) {
			Log.e("soti", "unable to find android package to get signature : "
					+ e.toString());
		}

		Log.e("soti", String.format("signature[%s]", hash));

		// allow for debug and release signature
		if (SOTI_DEBUG_HASH_SIGNATURE.equals(hash)
				|| SOTI_RELEASE_HASH_SIGNATURE.equals(hash))
			result = true;
		return result;
	}

	/**
	 * Returns false both when the two hashes differ and when either package's signature can't be
	 * found, because the exception is logged and swallowed here.
	 */
	public boolean matchesSystemSignature() {
		boolean result = false;

		try {
			result = matchesSystemSignatureInternal();
		} catch (SignatureNotFoundException e) {
			Log.e("soti", "unable to find android package to get signature : "
					+ e.toString());
		}

		return result;

	}

	private boolean matchesSystemSignatureInternal()
			throws SignatureNotFoundException {
		final String hash1 = detector.getSignatureHash(context.getPackageName());
		final String hash2;

		// "android" is the platform's own package, so a match means this app shares the system
		// signing certificate.
		hash2 = detector.getSignatureHash("android");

		return hash1.equals(hash2);
	}

}
