/*
 * Thin static wrappers over android.util.Log.e, so callers log an error under their own tag, with
 * or without a throwable.
 */
package app.input;

import android.util.Log;

/** The app's error log, written to Android's log at error level. */
public final class AppLog {
	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void errorWithCause(String tag, String message, Throwable cause) {
		Log.e(tag, message, cause);
	}
}
