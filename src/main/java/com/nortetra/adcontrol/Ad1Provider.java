/*
 * Exposes one private file through a content URI, so another app that holds a URI grant can read
 * and write it. getConfigUri builds the URI that the config intents carry and that the tests
 * compare against. openFile opens the same file for any path, in the mode the caller asked for.
 * The cursor and row methods do nothing and return null or zero, so only file access has an
 * effect.
 */
package com.nortetra.adcontrol;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's one config file, in its private files, to the partner that holds a grant for
 * its URI. It is not exported: access goes only through the grants on the config intents.
 */
public class Ad1Provider extends ContentProvider {
	// --------------------------------------------------------------------------------------------
	// implement

	private static final String CONFIG = "ad1.config";

	/** The authority is the one the manifest declares: the package name plus ".config". */
	public static Uri getConfigUri(Context context) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.getPackageName() + ".config").path(CONFIG).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseMode creates the file for any writing mode
		return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), CONFIG), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// The file is served as raw bytes with no declared format.
		return "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No table is served, so there is never a cursor to return.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	// --------------------------------------------------------------------------------------------
	// life-cycle

	@Override
	public boolean onCreate() {
		// Nothing to set up: the file is opened on each request.
		return true;
	}
}
