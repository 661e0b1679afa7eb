/*
 * Holds the process-wide singleton, the secret store and the saved connection settings. onCreate
 * sets instance and store before the app's components run, so getInstance and getStore return null
 * only before then. Both setters write to the same private preferences file, under keys that the
 * tests read back. apply() saves in the background, so a reader in the same process still sees the
 * new value at once.
 */
package com.nortetra.adcontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.UserManager;

/**
 * The plug-in's Application, created by Android from the manifest. It keeps the connection key and
 * URI of the config exchange in its preferences, so they last across starts.
 */
public class Ad1Application extends Application {
	// --------------------------------------------------------------------------------------------
	// implement

	private static Ad1Application instance;
	private Ad1Store store;

	public static Ad1Application getInstance() {
		return instance;
	}

	/** True in the device's main user, false in a restricted or other profile. */
	public boolean isEnabled() {
		return ((UserManager) getSystemService(Context.USER_SERVICE)).isSystemUser();
	}

	public Ad1Store getStore() {
		return store;
	}

	public void setConnectionKey(String key) {
		prefs().edit().putString("ad1.con.key", key).apply();
	}

	public void setConnectionUri(Uri uri) {
		// uri must not be null, because toString is called on it.
		prefs().edit().putString("ad1.con.uri", uri.toString()).apply();
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("ad1", MODE_PRIVATE);
	}

	// --------------------------------------------------------------------------------------------
	// life-cycle

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is set before the store is made, so getInstance works from then on.
		instance = this;
		store = new Ad1Store(this);
	}
}
