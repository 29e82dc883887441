/*
 * A content provider that answers a single URI, "textsearch" under its authority, by running a
 * note search with the application object. The search text arrives as the first projection
 * element. Its insert, update, delete and getType methods change nothing and return 0 or null.
 */
package com.zenratro.secnotes.search;

import X3.NoteSearchHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppLog;

public class SearchCursorProvider extends ContentProvider {

    private SecnotesApplication app;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "textsearch" maps to code 1, and any other URI matches NO_MATCH, so query returns null
        // for it.
        uriMatcher.addURI("com.zenratro.secnotes.search.SearchCursorProvider", "textsearch", 1);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public boolean onCreate() {
        // query reuses this cached application object, so it relies on onCreate having run first.
        app = (SecnotesApplication)getContext().getApplicationContext();
        return false;
    }

    // The search text is passed as the first projection element.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.addLogMessage("From query in SearchCursorProvider "+uri.toString());
        if (uriMatcher.match(uri) != 1) {
            return null;
        }
        // projection must be non-null with at least one element. SearchResultsActivity sends the
        // lowercased query in this slot.
        return new NoteSearchHelper(app).searchNotes(projection[0]);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
