/*
 * Robolectric tests of the app's stored state. The provider's file round-trips through the
 * ContentResolver, and the secret stays the same for a second Ad1Store.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 7 and 8: the provider's config file and the app's secret. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
	private final Ad1Application app = (Ad1Application) RuntimeEnvironment.getApplication();

	@Test
	public void theConfigUriReadsBackWhatIsWritten() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		Uri uri = Ad1Provider.getConfigUri(app);
		// The write comes first because it creates the file that the read then opens.
		try (OutputStream out = resolver.openOutputStream(uri)) {
			out.write("config".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = resolver.openInputStream(uri)) {
			assertEquals("config", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void theSecretIsMadeOnceAndKeptForLaterStarts() {
		byte[] secret = app.getStore().getSecret();
		// The first call makes the secret, 32 random bytes.
		assertEquals(32, secret.length);
		// A fresh Ad1Store stands for a later start: it finds the file and returns the same bytes.
		assertArrayEquals(secret, new Ad1Store(app).getSecret());
	}
}
