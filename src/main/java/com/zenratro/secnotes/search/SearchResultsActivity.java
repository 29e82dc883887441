/*
 * Shows note search results inside the HomeActivity frame. An ACTION_SEARCH intent stores the
 * query and restarts loader 0. onCreateLoader then sends the lowercased query as the projection of
 * a CursorLoader on SearchCursorProvider's textsearch URI. onLoadFinished swaps the cursor into
 * the adapter and switches between the list and the empty message. An ACTION_VIEW intent opens a
 * note directly by the id in its URI.
 */
package com.zenratro.secnotes.search;

import X3.ResultsAdapter;
import app.notes.data.NoteRepository;
import app.notes.list.HomeActivity;

import android.app.LoaderManager.LoaderCallbacks;
import android.app.SearchManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.AppLog;

import java.util.Locale;

public class SearchResultsActivity extends HomeActivity implements LoaderCallbacks<Cursor> {
    private ResultsAdapter adapter;
    private RecyclerView recyclerView;
    protected Cursor cursor;
    protected NoteRepository noteDatabase;
    /**
     * Starts as "" so onCreateLoader has a value to lowercase before any search intent arrives.
     */
    private String queryText = "";

    /* Handle the passed in intent */
    private void handleIntent(Intent intent) {
        AppLog.addLogMessage("Got intent action " +intent.getAction());
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            queryText = intent.getStringExtra(SearchManager.QUERY);
            // finish() only schedules the close, so restartLoader still runs after it.
            if (queryText.isEmpty()) {
                finish();
            }
            getLoaderManager().restartLoader(0,null,this);
        }else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The last path segment must parse as a long; for example, ".../42" opens id 42, and
            // anything else throws NumberFormatException.
            openEntry(Long.parseLong(intent.getData().getLastPathSegment()), true);
        }
    }

    private void updateResultsView() {
        if (adapter.getItemCount()>0) {
            findViewById(R.id.itemsHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyVmessageHolder).setVisibility(View.GONE);
        }else{
            findViewById(R.id.itemsHolder).setVisibility(View.GONE);
            findViewById(R.id.emptyVmessageHolder).setVisibility(View.VISIBLE);
        }
        // Assigns the adapter again after the visibility switch.
        recyclerView.setAdapter(adapter);
    }

    public void openEntry(Long id, boolean closeScreen) {
        Intent openIntent;
        AppLog.addLogMessage("Got search click for id - "+id);
        // Type 1 opens NoteEdit, 2 SpreadsheetEdit and 3 ChecklistEdit, each receiving the id
        // under "_id". Any other code starts nothing and leaves this screen open.
        int typeCode = noteDatabase.getTypeCode(id);
        switch (typeCode) {
            case 1:
                openIntent = new Intent(SearchResultsActivity.this, NoteEdit.class);
                openIntent.putExtra("_id", id);
                startActivity(openIntent);
                if (closeScreen) {
                    finish();
                }
                break;
            case 2:
                openIntent = new Intent(SearchResultsActivity.this, SpreadsheetEdit.class);
                openIntent.putExtra("_id", id);
                startActivity(openIntent);
                if (closeScreen) {
                    finish();
                }
                break;
            case 3:
                openIntent = new Intent(SearchResultsActivity.this, ChecklistEdit.class);
                openIntent.putExtra("_id", id);
                startActivity(openIntent);
                if (closeScreen) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        AppLog.addLogMessage("Loader finished loading cursor..");
        // Swaps the cursor in first, so updateResultsView sees the new item count.
        adapter.swapCursor(cursor);
        updateResultsView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.addLogMessage("Starting search activity11");
        super.onCreate(savedInstanceState);
        // app comes from HomeActivity. The screen exits only when the app is locked and the
        // protection mode is 0; with any other mode it carries on while locked. The return stops
        // the rest of the setup after finish.
        if (!app.isUnlocked()&&app.getProtectionMode()==0) {
            AppLog.addLogMessage("Exiting due to invalid password");
            finish();
            return;
        }else {
            FrameLayout contentHolder = findViewById(R.id.content_frame);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Because a root is given, inflate attaches the layout to the new LinearLayout and
                // returns that wrapper, which then goes in at index 0 of the content frame.
                contentHolder.addView(inflater.inflate(R.layout.layout_list_search, new LinearLayout(this)), 0);
            }
            uiHelper.initNavigation();

            showPlainMessage("Search results");

            recyclerView = findViewById(R.id.itemsHolder);
            noteDatabase = NoteRepository.getInstance(this);
            // The cursor field is still null here, so the list starts empty until onLoadFinished.
            adapter = new ResultsAdapter(this, cursor);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // Runs last, after the views and adapter exist, because it may restart the loader or
            // open an entry.
            handleIntent(getIntent());
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Lowercased with the default locale; for example, "Milk" is sent as "milk". An empty
        // query schedules finish, but a loader is still returned.
        String query = queryText.toLowerCase(Locale.getDefault());
        if (query.equals("")) {
            finish();
        }
        String[] suggestionProj = {query};
        // The query travels as the projection because SearchCursorProvider.query reads
        // projection[0] as the search text.
        return new CursorLoader(this, Uri.parse("content://com.zenratro.secnotes.search.SearchCursorProvider/textsearch"), suggestionProj, null, null, null);    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        AppLog.addLogMessage("Loader reset..");
        // Drops the adapter's cursor when the loader resets its data.
        adapter.swapCursor(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent still returns the launching intent, and only the
        // new intent is handled.
        super.onNewIntent(intent);
        AppLog.addLogMessage("Starting search intent");
        handleIntent(intent);
    }
}
