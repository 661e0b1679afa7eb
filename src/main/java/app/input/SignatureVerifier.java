/*
 * Checks a package's signing certificates against a list of hex SHA-256 digests before the app
 * deals with it. verifyPackage gets the signatures from the PackageManager, hashes each
 * certificate and returns on the first match. Every failing path (unknown package, no signatures,
 * no match) ends in a SecurityException, so callers must treat any exception as a refusal.
 */
package app.input;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Lets a package through only when it is signed with a certificate that the app trusts. */
public final class SignatureVerifier {
	/**
	 * SHA-256 digests, in hex, of the trusted signing certificates. This is the project's own
	 * development certificate (src/test/resources/adcontrol.der); a release build lists its own.
	 */
	public static final String[] TRUSTED_SIGNATURES = {
		"7498631c07763ffbeb0058953410244b9581178a467fca6e3b8c9f4179cded67",
	};

	/** Returns when one of the package's signatures is trusted, else throws and says why. */
	public static void verifyPackage(PackageManager pm, String[] trusted, String packageName) throws NoSuchAlgorithmException {
		PackageInfo info;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			throw new SecurityException("unknown package " + packageName);
		}
		if (info.signatures != null) {
			// One digest instance serves every certificate, because digest() resets it after each
			// call.
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			for (Signature signature : info.signatures) {
				StringBuilder hex = new StringBuilder();
				// Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64
				// characters, the form of the trusted entries.
				for (byte b : sha.digest(signature.toByteArray())) hex.append(String.format("%02x", b));
				String digested = hex.toString();
				for (String digest : trusted) {
					if (digest.equalsIgnoreCase(digested)) return;
				}
			}
		}
		throw new SecurityException("no trusted signature on " + packageName);
	}
}
