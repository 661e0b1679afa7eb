/*
 * Receives the secret and config URI sent by the enabled copy and, once the user accepts, stores
 * them in Ad1Application. handleIntent rejects the request when this copy is enabled, when the
 * caller is unknown or fails the signature check, or when the action is not ACTION_SEND. Every
 * rejection goes through finishWithError, which returns RESULT_CANCELED with an empty secret. The
 * secret and URI are held in fields between handleIntent and the accept button, and they survive
 * recreation through the saved instance state.
 */
package com.nortetra.adcontrol.gui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.cts.adcontrol.ad1.R;
import com.nortetra.adcontrol.Ad1Application;

import app.input.AppLog;
import app.input.SignatureVerifier;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;

public class AdControlConfigActivity extends AppCompatActivity {
	// --------------------------------------------------------------------------------------------
	// implement

	private TextView messageView;
	private String secret;
	private Uri configUri;

	/**
	 * Fields are reset first so an intent arriving through onNewIntent never reuses values from an
	 * earlier request.
	 */
	private void handleIntent(Intent intent) {
		secret = null;
		configUri = null;

		if (Ad1Application.getInstance().isEnabled()) {
			finishWithError("cannot configure plugin in main profile");
			return;
		}
		if (intent == null) {
			finishWithError("intent is null");
			return;
		}

		// getCallingPackage is null unless this activity was started for a result, so plain starts
		// are rejected here.
		String callingPackage = getCallingPackage();
		if ((callingPackage == null) || callingPackage.isEmpty()) {
			finishWithError("unidentified caller");
			return;
		}

		try {
			SignatureVerifier.verifyPackage(getPackageManager(), SignatureVerifier.TRUSTED_SIGNATURES, callingPackage);
		} catch (Throwable e) {
			finishWithError("unauthorized: " + e.getMessage());
			return;
		}

		messageView.setText(String.format(getResources().getString(R.string.config_msg), callingPackage));

		String act = intent.getAction();
		if (Intent.ACTION_SEND.equals(act)) {
			Bundle extras = intent.getExtras();
			if (extras != null) secret = extras.getString("ad1.con.sec", "");
			configUri = intent.getData();
			// With no secret, the URI alone is the request: it must be a writable content URI, and
			// the activity then finishes at once with RESULT_OK. With a secret, it stays open for
			// the user to decide.
			if ((secret == null) || secret.isEmpty()) {
				if ((configUri == null) || !isWritableUri(configUri)) {
					finishWithError("URI mehtod failed");
					return;
				}
				finishWithSuccess();
			}
		} else {
			finishWithError("invalid intent");
		}
	}

	void finishWithError(String mesg) {
		AppLog.error("ad1.ac", mesg);
		Intent intent = new Intent();
		intent.putExtra("ad1.con.sec", "");
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	void finishWithSuccess() {
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * Tests writability by opening and closing an output stream; a non-content scheme, a null
	 * stream or any exception gives false.
	 */
	boolean isWritableUri(Uri uri) {
		if (uri == null) return false;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try {
				OutputStream os = getContentResolver().openOutputStream(uri);
				if (os != null) {
					os.close();
					return true;
				}
			} catch (Throwable e) { }
		}
		return false;
	}

	// --------------------------------------------------------------------------------------------
	// life-cycle

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_adcontrol_config);

		messageView = findViewById(R.id.config_msg);
		Button cancelButton = findViewById(R.id.config_btn_cancel);
		Button acceptButton = findViewById(R.id.config_btn_accept);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithError("user rejected");
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each value is stored only if present, and the URI only if it is still writable;
				// the result is RESULT_OK in every case.
				if ((secret != null) && !secret.isEmpty()) {
					Ad1Application.getInstance().setConnectionKey(secret);
				}
				if (isWritableUri(configUri)) {
					Ad1Application.getInstance().setConnectionUri(configUri);
				}
				finishWithSuccess();
			}
		});

		// A fresh start validates the launching intent; a recreation restores the fields and
		// message text instead of repeating the checks.
		if (icicle == null) {
			handleIntent(getIntent());
		} else {
			secret = icicle.getString("ad1.con.sec");
			if (secret == null) secret = "";
			String uri = icicle.getString("ad1.con.uri");
			if (uri != null) configUri = Uri.parse(uri);
			String msg = icicle.getString("ad1.con.msg");
			messageView.setText(msg);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		messageView = null;
		secret = null;
		configUri = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// A null secret is saved as an empty string, the same default onCreate applies when
		// reading it back.
		if (secret == null) secret = "";
		icicle.putString("ad1.con.sec", secret);
		if (configUri != null) icicle.putString("ad1.con.uri", configUri.toString());
		if (messageView != null) icicle.putString("ad1.con.msg", messageView.getText().toString());
	}
}
