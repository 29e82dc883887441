package com.zenratro.secnotes.tryout;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * The system's document provider for the start command and the tests: a file of this machine that the user
 * picks reaches the app as a content URI, with its name, size and type, as a picker hands it over.
 */
public class PickedFiles extends ContentProvider {
    static final String AUTHORITY = "com.zenratro.secnotes.tryout.files";

    /** The URI a picker hands over for the file; type null: the type its extension tells. */
    public static Uri uriFor(File file, String type) {
        // With no dot, lastIndexOf gives -1, so the whole name counts as the extension;
        // "Report.PDF" gives "pdf".
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String t = type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // appendPath encodes each value, so the type and the absolute path are one segment each,
        // slashes and all: segment 0 is the type, segment 1 the path.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(t == null ? "application/octet-stream" : t).appendPath(file.getAbsolutePath()).build();
    }

    static File file(Uri uri) {
        // Segment 1 comes back decoded as the absolute path given to uriFor.
        return new File(uri.getPathSegments().get(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The row has only these two columns, whatever the projection asks for; a missing file
        // reports size 0.
        c.addRow(new Object[] {file(uri).getName(), file(uri).length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
