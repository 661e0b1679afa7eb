/*
 * Robolectric tests of the main activity. They open its Configure dialog from the toolbar, send
 * the config intent through a chooser and handle the returned result. Each test starts the
 * launcher activity and may first give the app's own package the trusted certificate. It then
 * drives the UI through the main looper and checks the started intents, toasts, logs and
 * preferences. ConfigActivitiesTest imports the static helpers here: the grant flags, the
 * certificate, the preferences and the enabled switch.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.cts.adcontrol.ad1.R;
import com.nortetra.adcontrol.gui.activity.AdControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import keys.KeyParser;

/** Jobs 1 to 4: the main screen, its Configure dialog, the config it sends and the result. */
@RunWith(RobolectricTestRunner.class)
public class AdControlActivityTest {
	/**
	 * The three grant bits that a sent intent must carry. Tests mask the flags with this so that
	 * other flags do not matter.
	 */
	static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

	private final Ad1Application app = (Ad1Application) RuntimeEnvironment.getApplication();

	/** The project's certificate, the one SignatureVerifier trusts. */
	static Signature certificate() throws IOException {
		// Reads the DER certificate from the test classpath. If the resource is missing,
		// getResourceAsStream returns null and the test fails here.
		return new Signature(AdControlActivityTest.class.getResourceAsStream("/adcontrol.der").readAllBytes());
	}

	/**
	 * Same name and mode as Ad1Application.prefs, so tests read exactly what the app wrote.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ad1", Context.MODE_PRIVATE);
	}

	static void setEnabled(boolean enabled) {
		// Drives Ad1Application.isEnabled through the shadowed UserManager. Tests that never call
		// this run as enabled, as okSendsTheProviderWithGrantsWhereEnabled shows.
		shadowOf((UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE)).setIsSystemUser(enabled);
	}

	private void trustOwnPackage() throws IOException {
		// Without this the app's own package carries no trusted signature, which
		// anUntrustedAppSendsNothing relies on.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { certificate() };
	}

	private ActivityController<AdControlActivity> start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest makes AdControlActivity the launcher entry, then builds the
		// activity from that same intent.
		assertEquals(AdControlActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<AdControlActivity> controller = Robolectric.buildActivity(AdControlActivity.class, launch).setup();
		// Idling runs the posted main-thread work, so the UI has settled before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private AlertDialog openConfigure(Activity activity) {
		Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
		// Fires the menu item directly; true means a handler consumed it.
		assertTrue(bar.getMenu().performIdentifierAction(R.id.control_configure, 0));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private Intent sendConfig(Activity activity) {
		openConfigure(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null means the activity started nothing, which is how a refused send shows up.
		return shadowOf(activity).getNextStartedActivity();
	}

	// --------------------------------------------------------------------------------------------
	// jobs 1, 2

	@Test
	public void launcherOpensAConfigureDialogThatSurvivesRecreation() {
		ActivityController<AdControlActivity> controller = start();
		assertTrue(controller.get().getSupportActionBar().isShowing());
		AlertDialog first = openConfigure(controller.get());
		assertEquals(app.getString(R.string.config_dialog_msg), ((TextView) first.findViewById(android.R.id.message)).getText().toString());
		// After recreation a new dialog instance must be showing, so the open dialog is restored.
		controller.recreate();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(first, again);
		assertTrue(again.isShowing());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.isShowing());
		// Once the dialog is dismissed with Cancel, recreation shows none, so the latest dialog is
		// still the old hidden one.
		controller.recreate();
		assertSame(again, ShadowDialog.getLatestDialog());
	}

	// --------------------------------------------------------------------------------------------
	// jobs 3, 4

	@Test
	public void okSendsTheProviderWithGrantsWhereEnabled() throws IOException {
		trustOwnPackage();
		Intent chooser = sendConfig(start().get());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.plugin_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Ad1Provider.getConfigUri(app), sent.getData());
		assertEquals(GRANTS, sent.getFlags() & GRANTS);
		assertEquals(app.getPackageName(), sent.getPackage());
		// The extra and the saved key both equal the Base64 of the stored secret, so one send both
		// shares the secret and records it.
		String secret = KeyParser.encode(app.getStore().getSecret());
		assertEquals(secret, sent.getStringExtra("ad1.con.sec"));
		assertEquals(secret, prefs().getString("ad1.con.key", null));
	}

	@Test
	public void anUntrustedAppSendsNothing() {
		AdControlActivity activity = start().get();
		// With no trusted signature the activity starts nothing, shows the failure toast and logs
		// an error under tag ad1.a.
		assertNull(sendConfig(activity));
		assertEquals(app.getString(R.string.config_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ad1.a").get(0).type);
	}

	@Test
	public void whereNotEnabledOkSendsConfigureAndKeepsTheReturnedUri() throws IOException {
		trustOwnPackage();
		setEnabled(false);
		AdControlActivity activity = start().get();
		Intent chooser = sendConfig(activity);
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// When not enabled, the inner intent uses the CONFIGURE action instead of ACTION_SEND,
		// still aimed at this package and carrying the secret.
		assertEquals("com.nortetra.adcontrol.ad1.CONFIGURE", sent.getAction());
		assertEquals(app.getPackageName(), sent.getPackage());
		assertEquals(KeyParser.encode(app.getStore().getSecret()), sent.getStringExtra("ad1.con.sec"));
		Uri uri = Uri.parse("content://partner/config");
		// Simulates the partner answering through the chooser with its own URI.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		// The returned URI is saved under the key that setConnectionUri uses.
		assertEquals(uri.toString(), prefs().getString("ad1.con.uri", null));
		assertEquals(app.getString(R.string.config_succeeded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anyOtherResultClearsTheKey() throws IOException {
		trustOwnPackage();
		AdControlActivity activity = start().get();
		shadowOf(activity).receiveResult(sendConfig(activity), Activity.RESULT_CANCELED, null);
		// A cancelled result overwrites the key with an empty string rather than removing it, so
		// the lookup gives "" and not the null default.
		assertEquals("", prefs().getString("ad1.con.key", null));
		assertEquals(app.getString(R.string.config_failed), ShadowToast.getTextOfLatestToast());
	}
}
