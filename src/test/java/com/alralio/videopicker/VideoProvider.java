/*
 * Serves registered files through Robolectric.setupContentProvider under AUTHORITY, keyed by the
 * last path segment of each URI. Both query and openFile look the name up in one static map that
 * serve fills. An unknown name gives a null cursor from query and a FileNotFoundException from
 * openFile. Write operations change nothing.
 */
package com.alralio.videopicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system document provider's part: serves files under the display names they were
 * registered with, reporting DISPLAY_NAME and SIZE, and their bytes.
 */
public class VideoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.alralio.videopicker.videos";
    /**
     * The map is static, so serve works whether or not the provider instance exists yet. Entries
     * are never removed, and serving the same name again replaces its file.
     */
    private static final Map<String, File> files = new HashMap<>();

    /** Serves the file under the display name and returns its content:// URI. */
    public static Uri serve(String displayName, File file) {
        files.put(displayName, file);
        // appendPath encodes any '/' in the name, so a folder-qualified name stays one segment,
        // and getLastPathSegment decodes it back to the map key.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(displayName).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = uri.getLastPathSegment();
        File file = files.get(name);
        if (file == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // SIZE is read from file.length() at query time, so it tracks the file's current length.
        cursor.addRow(new Object[] {name, file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is ignored; every file opens read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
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
