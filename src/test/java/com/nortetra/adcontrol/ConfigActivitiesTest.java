/*
 * Robolectric tests of the two activities that take in a config. AdControlConfigActivity handles
 * ACTION_SEND where the app is not enabled, and AdControlConfigActivityMP handles CONFIGURE where
 * it is. Before each test two packages are installed, one with the trusted certificate and one
 * without, so the caller's signature decides acceptance. Each case builds an activity with a
 * chosen action, secret, URI and caller. It then checks that the activity finishes, its result
 * code, and what ended up in the preferences.
 */
package com.nortetra.adcontrol;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.nortetra.adcontrol.AdControlActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.android.cts.adcontrol.ad1.R;
import com.nortetra.adcontrol.gui.activity.AdControlConfigActivity;
import com.nortetra.adcontrol.gui.activity.AdControlConfigActivityMP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 5 and 6: the two activities that accept a config from the other profile. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivitiesTest {
	private static final String SEND = Intent.ACTION_SEND, CONFIGURE = "com.nortetra.adcontrol.ad1.CONFIGURE";
	private static final String PARTNER = "com.nortetra.partner", UNTRUSTED = "com.nortetra.untrusted";
	private static final Class<AdControlConfigActivity> SP = AdControlConfigActivity.class;
	private static final Class<AdControlConfigActivityMP> MP = AdControlConfigActivityMP.class;

	private final Uri configUri = Ad1Provider.getConfigUri(RuntimeEnvironment.getApplication());

	@Before
	public void installPartners() throws Exception {
		for (String name : new String[] { PARTNER, UNTRUSTED }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// Only PARTNER gets the trusted certificate; the other package's signature matches no
			// trusted digest.
			info.signatures = new Signature[] { name.equals(PARTNER) ? certificate() : new Signature("0badc0de") };
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> type, String action, String secret, Uri uri, String caller) {
		// A null secret or URI is still passed through, so tests can see how each activity treats
		// missing values.
		Intent intent = new Intent(action).setData(uri).putExtra("ad1.con.sec", secret);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// The caller is set before setup, because the refusals in these tests already take effect
		// while the activity is created.
		shadowOf(controller.get()).setCallingPackage(caller);
		return controller.setup();
	}

	private static Activity click(ActivityController<?> controller, int button) {
		controller.get().findViewById(button).performClick();
		return controller.get();
	}

	private static void assertResult(int code, Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(code, shadowOf(activity).getResultCode());
		// A refusal must return an intent whose ad1.con.sec is the empty string, not one that
		// omits it.
		if (code == RESULT_CANCELED) assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("ad1.con.sec"));
	}

	private static String key() {
		// null means no key was ever saved, while an empty string means a cancelled result cleared
		// it.
		return prefs().getString("ad1.con.key", null);
	}

	// --------------------------------------------------------------------------------------------
	// job 5: ACTION_SEND, where the app is not enabled

	@Test
	public void sendWithASecretWaitsForAcceptOrCancel() {
		setEnabled(false);
		ActivityController<?> controller = start(SP, SEND, "s3cret", configUri, PARTNER);
		String message = ((TextView) controller.get().findViewById(R.id.config_msg)).getText().toString();
		// The message names the caller's package, formatted into config_msg.
		assertEquals(controller.get().getString(R.string.config_msg, PARTNER), message);
		// With a secret, the activity stays open until a button is pressed.
		assertFalse(controller.get().isFinishing());
		assertResult(RESULT_OK, click(controller, R.id.config_btn_accept));
		assertEquals("s3cret", key());
		// Accept also saves the data URI of the intent.
		assertEquals(configUri.toString(), prefs().getString("ad1.con.uri", null));
		// A second send, cancelled, returns RESULT_CANCELED and keeps the key saved by the first.
		assertResult(RESULT_CANCELED, click(start(SP, SEND, "other", configUri, PARTNER), R.id.config_btn_cancel));
		assertEquals("s3cret", key());
	}

	@Test
	public void sendWithoutASecretNeedsAWritableContentUri() {
		setEnabled(false);
		// With no secret extra, the provider's own content URI is accepted at once, with no button
		// press.
		assertResult(RESULT_OK, start(SP, SEND, null, configUri, PARTNER).get());
		// An empty secret with a file URI is refused at once.
		assertResult(RESULT_CANCELED, start(SP, SEND, "", Uri.parse("file:///sdcard/config"), PARTNER).get());
	}

	@Test
	public void sendRefusals() {
		// Refused because the app is still enabled; ACTION_SEND is accepted only where it is not.
		assertResult(RESULT_CANCELED, start(SP, SEND, "s3cret", configUri, PARTNER).get());
		setEnabled(false);
		// Next, a missing caller, an untrusted caller and the wrong action are each refused.
		assertResult(RESULT_CANCELED, start(SP, SEND, "s3cret", configUri, null).get());
		assertResult(RESULT_CANCELED, start(SP, SEND, "s3cret", configUri, UNTRUSTED).get());
		assertResult(RESULT_CANCELED, start(SP, CONFIGURE, "s3cret", configUri, PARTNER).get());
		// Each of the four refusals logs exactly one error under tag ad1.ac.
		assertEquals(4, ShadowLog.getLogsForTag("ad1.ac").stream().filter(log -> log.type == Log.ERROR).count());
		// No refusal saves a key.
		assertNull(key());
	}

	@Test
	public void sendSurvivesRecreationAndTakesANewIntentAfresh() {
		setEnabled(false);
		ActivityController<?> controller = start(SP, SEND, "first", null, PARTNER);
		// The starting intent must survive recreation, since Accept afterwards saves its secret.
		controller.recreate();
		assertResult(RESULT_OK, click(controller, R.id.config_btn_accept));
		assertEquals("first", key());

		controller = start(SP, SEND, "first", null, PARTNER);
		// A new intent replaces the first one, so Accept saves the second secret and its URI.
		controller.newIntent(new Intent(SEND, configUri).putExtra("ad1.con.sec", "second"));
		click(controller, R.id.config_btn_accept);
		assertEquals("second", key());
		assertEquals(configUri.toString(), prefs().getString("ad1.con.uri", null));
	}

	// --------------------------------------------------------------------------------------------
	// job 6: CONFIGURE, where the app is enabled

	@Test
	public void configureSurvivesRecreationAndReturnsTheProviderOnAccept() {
		// Runs as enabled by default, the state in which CONFIGURE is accepted.
		ActivityController<?> controller = start(MP, CONFIGURE, "s3cret", null, PARTNER);
		controller.recreate();
		assertResult(RESULT_OK, click(controller, R.id.config_btn_accept));
		assertEquals("s3cret", key());
		Intent result = shadowOf(controller.get()).getResultIntent();
		assertEquals(configUri, result.getData());
		// On Accept the result carries the provider URI with the grant flags, giving the caller
		// access to the file.
		assertEquals(GRANTS, result.getFlags() & GRANTS);
	}

	@Test
	public void configureRefusals() {
		// Cancel refuses, as do an empty secret, a missing or untrusted caller, the SEND action
		// and, last, a not-enabled app.
		assertResult(RESULT_CANCELED, click(start(MP, CONFIGURE, "s3cret", null, PARTNER), R.id.config_btn_cancel));
		assertResult(RESULT_CANCELED, start(MP, CONFIGURE, "", null, PARTNER).get());
		assertResult(RESULT_CANCELED, start(MP, CONFIGURE, "s3cret", null, null).get());
		assertResult(RESULT_CANCELED, start(MP, CONFIGURE, "s3cret", null, UNTRUSTED).get());
		assertResult(RESULT_CANCELED, start(MP, SEND, "s3cret", null, PARTNER).get());
		setEnabled(false);
		assertResult(RESULT_CANCELED, start(MP, CONFIGURE, "s3cret", null, PARTNER).get());
		// None of these refusals saves a key.
		assertNull(key());
	}
}
