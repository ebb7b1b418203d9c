/*
 * Serves one file, the postcard in the app's private files, read-only to apps holding its URI. Any
 * other URI fails with FileNotFoundException. Query and insert return null, and delete and update
 * change nothing.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Lets the app that a postcard is shared with read it: StaticUtil.shareBitmap keeps the postcard
 * in the app's private files and grants read access to POSTCARD_URI alone.
 */
public class PostcardProvider extends ContentProvider {

	public static final Uri POSTCARD_URI = Uri.parse("content://de.norlerix.livewallpaper.rivercastle.free.postcard/"
			+ StaticSpecials.POSTCARD_FILENAME);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only an exact match of POSTCARD_URI is opened; any other path, even under the same
		// authority, is refused.
		if (!POSTCARD_URI.equals(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		// The file is opened read-only whatever mode is asked for, so a receiving app cannot write
		// to it.
		return ParcelFileDescriptor.open(getContext().getFileStreamPath(StaticSpecials.POSTCARD_FILENAME),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// The same type is given for every URI, since the postcard is the only file served.
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
}
