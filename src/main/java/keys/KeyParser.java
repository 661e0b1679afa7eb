/*
 * Base64-encodes the secret on a single line with no wrapping, and returns null for a null key.
 */
package keys;

import android.util.Base64;

/** Turns the app's secret into the text that travels in the extra ad1.con.sec. */
public final class KeyParser {
	public static String encode(byte[] key) {
		if (key == null) return null;
		return Base64.encodeToString(key, Base64.NO_WRAP);
	}
}
