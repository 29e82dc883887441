/*
 * Answers list queries by mapping the URI path to one of three NoteRepository queries, passing the
 * projection array straight through as the query arguments.
 */
package com.zenratro.secnotes.lists;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.utils.AppLog;

/**
 * Cursor source for the list screens' loaders; it only supports query. The query arguments come
 * in the projection, in the order the matching NoteRepository query reads them.
 */
public class NotesListCursorProvider extends ContentProvider {

    /**
     * Codes 1 to 3 stand for the normal, archived and deleted lists; the paths are the names the
     * list screens append to their loader URIs.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.zenratro.secnotes.lists.NotesListCursorProvider", "getNormalNotesList", 1);
        uriMatcher.addURI("com.zenratro.secnotes.lists.NotesListCursorProvider", "getArchivedNotesList", 2);
        uriMatcher.addURI("com.zenratro.secnotes.lists.NotesListCursorProvider", "getDeletedNotesList", 3);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.addLogMessage("From query in NotesListCursorProvider " + uri.toString());
        // Looked up on each query from the provider's context.
        NoteRepository database = NoteRepository.getInstance(getContext());
        switch (uriMatcher.match(uri)) {
            case 1:
                return database.queryNormalWithArgs(projection);
            case 2:
                return database.queryArchivedWithArgs(projection);
            case 3:
                return database.queryDeletedWithArgs(projection);
        }
        // Any other path gives a null cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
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
