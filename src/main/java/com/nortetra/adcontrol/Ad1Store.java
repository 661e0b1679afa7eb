/*
 * Makes the 32-byte secret on the first getSecret call and reads it back from the file on every
 * later call, even from a new instance. getSecret is synchronized, so two callers of one instance
 * cannot both find the file missing and write different secrets.
 */
package com.nortetra.adcontrol;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

import app.input.AppLog;

/**
 * The app's secret, made once with SecureRandom and kept in its private files, so every later call
 * and start returns the same bytes.
 */
public class Ad1Store {
	// --------------------------------------------------------------------------------------------
	// implement

	private final File secretFile;

	public Ad1Store(Context context) {
		secretFile = new File(context.getFilesDir(), "ad1.secret");
	}

	/** Returns null when the secret can be neither read nor made; the caller checks for it. */
	public synchronized byte[] getSecret() {
		try {
			// The file's bytes are returned as they are, with no length check.
			if (secretFile.exists()) return Files.readAllBytes(secretFile.toPath());
			byte[] secret = new byte[32];
			new SecureRandom().nextBytes(secret);
			Files.write(secretFile.toPath(), secret);
			return secret;
		} catch (IOException e) {
			AppLog.errorWithCause("ad1.s", "cannot keep the secret", e);
			// A null result goes on through KeyParser.encode, which also returns null.
			return null;
		}
	}
}
