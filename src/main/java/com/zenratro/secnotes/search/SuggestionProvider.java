/*
 * A content provider that serves search suggestions under AUTHORITY. "records" matches code 0, and
 * "search_suggest_query", with or without one trailing segment, matches code 2. Both paths
 * lowercase the query and run NoteSearchHelper.searchNotes. The suggestion path returns null for
 * queries shorter than three characters, and all write operations throw
 * UnsupportedOperationException.
 */
package com.zenratro.secnotes.search;

import X3.NoteSearchHelper;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.zenratro.secnotes.utils.AppLog;

import java.util.Locale;

public class SuggestionProvider extends ContentProvider {
    /**
     * buildUriMatcher reads this during static initialisation, so reassigning it later leaves the
     * matcher unchanged.
     */
    public static String AUTHORITY = "com.zenratro.secnotes.SuggestionProvider";
    private static final UriMatcher uriMatcher = buildUriMatcher();

    public boolean onCreate() {
        return true;
    }

    private Cursor querySuggestions(String query) {
        AppLog.addLogMessage("Qerying for -" + query);
        query = query.toLowerCase(Locale.getDefault());
        // The length check also covers the empty case: "ab" returns null and "abc" is searched.
        if (query.equals("") || query.length() < 3) {
            AppLog.addLogMessage("Not searching as small query");
            return null;
        }

        NoteSearchHelper dbh = new NoteSearchHelper(getContext());
        return dbh.searchNotes(query);
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "records", 0);
        matcher.addURI(AUTHORITY, "search_suggest_query", 2);
        // The '*' matches exactly one segment, so ".../search_suggest_query/milk" also gets code
        // 2.
        matcher.addURI(AUTHORITY, "search_suggest_query/*", 2);

        return matcher;
    }

    private Cursor queryRecords(String query) {
        query = query.toLowerCase(Locale.getDefault());

        NoteSearchHelper dbh = new NoteSearchHelper(getContext());
        return dbh.searchNotes(query);

    }

    /**
     * Returns the MIME type for the given URI.
     */
    public String getType(Uri uri) {
        // Unmatched URIs throw instead of returning null.
        switch (uriMatcher.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/vnd.example.search";
            case 2:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String url = String.valueOf(uri);
        AppLog.addLogMessage("Got url" + url + ", " + uriMatcher.match(uri));

        switch (uriMatcher.match(uri)) {
            case 0:
                // The records path takes its query only from selectionArgs[0].
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                return queryRecords(selectionArgs[0]);
            // With null selectionArgs, ".../search_suggest_query/milk" has two path segments and
            // yields "milk", while the bare path yields "" and therefore a null cursor.
            case 2:
                // Without selectionArgs, the query is taken from the path suffix, if present.
                return querySuggestions(selectionArgs != null ? selectionArgs[0]
                        : (uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : ""));
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * The provider is read-only, so update, insert and delete all throw.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
