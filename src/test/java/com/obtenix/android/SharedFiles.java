/*
 * A test content provider that serves files from the app's files folder by name and answers the
 * two requests a client reading a shared file makes: the display name and the content.
 */
package com.obtenix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the files of the app's files folder as another app's provider would: content://AUTHORITY/NAME.
 */
public class SharedFiles extends ContentProvider
{
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Only the display name column exists; a query string on the URI gives an empty cursor, so
        // a test can cover a file with no name.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        // content://AUTHORITY/NAME?unnamed gives no display name
        if (uri.getQuery() == null)
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The file opens read-only whatever mode is asked for; a missing file makes
        // ParcelFileDescriptor.open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returning true reports the provider as loaded; the remaining operations are unsupported and
     * return null or 0.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
