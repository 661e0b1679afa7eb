/*
 * Lets the user push this app's connection secret to its own copy elsewhere and records what comes
 * back. The options menu opens a confirmation dialog, and its OK button calls sendConfigIntent.
 * That method stores the encoded secret as the connection key, checks this package against the
 * trusted signatures, and launches a chooser for one of two intents depending on isEnabled.
 * chooserLauncher then clears the key on a non-OK result or, when not enabled, stores the returned
 * URI, and a toast reports the outcome. dialogShowing is saved with the instance state so a
 * recreated activity reopens the dialog.
 */
package com.nortetra.adcontrol.gui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.cts.adcontrol.ad1.R;
import com.nortetra.adcontrol.Ad1Application;
import com.nortetra.adcontrol.Ad1Provider;

import app.input.AppLog;
import app.input.SignatureVerifier;
import keys.KeyParser;

public class AdControlActivity extends AppCompatActivity {
	// --------------------------------------------------------------------------------------------
	// implement

	private boolean dialogShowing = false;

	/**
	 * Registered in a field initializer so registration happens before the activity starts, as the
	 * Activity Result API requires.
	 */
	private final ActivityResultLauncher<Intent> chooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result == null) return;
			// A cancelled or failed result undoes the key that sendConfigIntent stored before
			// launching.
			if (result.getResultCode() != RESULT_OK) {
				Ad1Application.getInstance().setConnectionKey ("");
			} else if (!Ad1Application.getInstance().isEnabled()) {
				Uri uri = null;
				Intent in = result.getData();
				if (in != null) uri = in.getData();
				if (uri != null) Ad1Application.getInstance().setConnectionUri(uri);
			}
			showResultToast(result.getResultCode() == RESULT_OK);
		}
	});

	private void sendConfigIntent()	{
		// The key is stored before launching so it is in place when the other copy answers; a
		// non-OK result in chooserLauncher clears it again.
		String secret = KeyParser.encode(Ad1Application.getInstance().getStore().getSecret());
		Ad1Application.getInstance().setConnectionKey (secret);

		String packageName = getPackageName();
		try {
			// Any Throwable from the check aborts before an intent is built and shows the failure
			// toast.
			SignatureVerifier.verifyPackage(getPackageManager(), SignatureVerifier.TRUSTED_SIGNATURES, packageName);
		} catch (Throwable e) {
			AppLog.errorWithCause("ad1.a", "unauthorized", e);
			showResultToast (false);
			return;
		}

		Intent intent;
		// When enabled, this offers Ad1Provider's config URI with read, write and persistable
		// grants so the receiver can keep using it. Otherwise only the secret is sent, and a URI
		// is expected back in the result.
		if (Ad1Application.getInstance().isEnabled()) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setDataAndType(Ad1Provider.getConfigUri(this), "application/octet-stream");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.setPackage(packageName);
		} else {
			intent = new Intent("com.nortetra.adcontrol.ad1.CONFIGURE");
			// The secret and the URI that comes back are trusted only from this app's own copy.
			intent.setPackage(packageName);
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Both variants carry the encoded secret under "ad1.con.sec", the extra both config
		// activities read.
		if (secret != null) intent.putExtra("ad1.con.sec", secret);

		try {
			Intent launch = Intent.createChooser(intent, getResources().getString(R.string.plugin_chooser_title));
			// If createChooser gives null, the bare intent goes through the same launcher, so the
			// callback runs either way.
			chooserLauncher.launch(launch != null ? launch : intent);
		} catch (Throwable e) {
			AppLog.errorWithCause("ad1.a", "cannot send intent", e);
			showResultToast (false);
		}
	}

	private void showConfigDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.config_dialog_title);
		builder.setMessage(R.string.config_dialog_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendConfigIntent ();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss (DialogInterface dialog) {
				dialogShowing = false;
			}
		});
		dialogShowing = true;
		builder.show();
	}

	private void showResultToast (boolean success) {
		Toast.makeText(AdControlActivity.this, getResources().getString(success ? R.string.config_succeeded : R.string.config_failed), Toast.LENGTH_LONG).show();
	}

	// --------------------------------------------------------------------------------------------
	// life-cycle

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_adcontrol);

		if (icicle != null) {
			// Reopens the confirmation dialog only if dialogShowing was true when the state was
			// saved.
			if (icicle.getBoolean("ad1.con.dlg", false)) showConfigDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_control_overflow, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.control_configure) {
			showConfigDialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putBoolean("ad1.con.dlg", dialogShowing);
	}
}
