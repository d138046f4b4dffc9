/*
 * Content provider standing in for the media store. call turns a path into its file URI. insert
 * files a DATA path under a new numbered URI, and query returns that path in a one-row cursor.
 * delete and update change nothing and report 0 rows.
 */
package cn.quavora.android.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the phone's media store: an app that targets an SDK before 30 hands the
 * camera a file, which the system has the media store scan into a URI first. This one answers
 * the scan with the file's own URI, so the camera writes the file the app named. The pictures
 * added to it are found by their URI, with their file's path (the DATA column), as an album's
 * pick asks.
 */
public class HostMediaStore extends ContentProvider {
	/**
	 * Maps each item URI to the file path given at insert. Entries are never removed.
	 */
	private final Map<Uri, String> files = new HashMap<Uri, String>();

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if (arg != null) {
			// The answer sits under EXTRA_STREAM. With no path the bundle comes back empty.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		}
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String file = files.get(uri);
		if (file == null) {
			// A URI that was never inserted gives no cursor at all, not an empty one.
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// Only the DATA column carries the path. Every other requested column comes back null.
			row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? file : null;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
		files.put(item, values.getAsString(MediaStore.MediaColumns.DATA));
		return item;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
