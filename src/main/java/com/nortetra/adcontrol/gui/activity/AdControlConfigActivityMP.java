/*
 * Counterpart on the enabled copy: accepts the CONFIGURE intent from the copy that is not enabled,
 * stores its secret on user confirmation and returns Ad1Provider's config URI. handleIntent makes
 * the same caller and signature checks as the ACTION_SEND receiver, but refuses when not enabled
 * and requires a non-empty secret. On accept, finishWithSuccess puts the URI with read, write and
 * persistable grants into the RESULT_OK intent, which chooserLauncher in AdControlActivity reads
 * with getData.
 */
package com.nortetra.adcontrol.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.cts.adcontrol.ad1.R;
import com.nortetra.adcontrol.Ad1Application;
import com.nortetra.adcontrol.Ad1Provider;

import app.input.AppLog;
import app.input.SignatureVerifier;

import androidx.appcompat.app.AppCompatActivity;

public class AdControlConfigActivityMP extends AppCompatActivity {
	// --------------------------------------------------------------------------------------------
	// implement

	private TextView messageView;
	/**
	 * Set by handleIntent or restored state; the accept button stores it as the connection key
	 * when it is non-empty.
	 */
	private String secret;

	private void handleIntent(Intent intent) {
		secret = null;

		// Mirror image of AdControlConfigActivity's check: this side runs only where isEnabled is
		// true.
		if (!Ad1Application.getInstance().isEnabled()) {
			finishWithError("cannot configure plugin in restricted profile");
			return;
		}
		if (intent == null) {
			finishWithError("intent is null");
			return;
		}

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
		if ("com.nortetra.adcontrol.ad1.CONFIGURE".equals(act)) {
			Bundle extras = intent.getExtras();
			if (extras != null) secret = extras.getString("ad1.con.sec", "");
			// Unlike the ACTION_SEND receiver, there is no URI-only path here; without a secret
			// the request fails.
			if ((secret == null) || secret.isEmpty()) {
				finishWithError("no config data");
				return;
			}
		} else {
			finishWithError("invalid intent");
		}
	}

	void finishWithError(String mesg) {
		AppLog.error("ad1.acmp", mesg);
		Intent intent = new Intent();
		intent.putExtra("ad1.con.sec", "");
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * The grant flags let the caller open the provider URI for reading and writing and take a
	 * persistable permission on it.
	 */
	void finishWithSuccess() {
		Intent intent = new Intent();

		intent.setDataAndType(Ad1Provider.getConfigUri(this), "application/octet-stream");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		setResult(RESULT_OK, intent);
		finish();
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
				// Accept returns the config URI even when no secret is stored.
				if ((secret != null) && !secret.isEmpty()) {
					Ad1Application.getInstance().setConnectionKey(secret);
				}
				finishWithSuccess();
			}
		});

		// A fresh start validates the intent; a recreation only restores the secret and the
		// message.
		if (icicle == null) {
			handleIntent(getIntent());
		} else {
			secret = icicle.getString("ad1.con.sec");
			if (secret == null) secret = "";
			String msg = icicle.getString("ad1.con.msg");
			messageView.setText(msg);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		messageView = null;
		secret = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// A null secret is saved as an empty string, matching the default onCreate uses when
		// restoring.
		if (secret == null) secret = "";
		icicle.putString("ad1.con.sec", secret);
		if (messageView != null) icicle.putString("ad1.con.msg", messageView.getText().toString());
	}
}
