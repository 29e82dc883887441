/*
 * Lets the user see, add and remove the accounts one note is shared with, by posting JSON with the
 * note's uuid and the app's auth token to three server endpoints. onCreate reads the note id and
 * title from the launching intent, looks up the uuid, binds the sharedUsers list to a RecyclerView
 * adapter and starts the first load. Each request runs on a new background thread and returns to
 * the UI thread through runOnUiThread before touching views or the list. A successful add or
 * remove updates the note's shared flag in the local repository and then reloads the list from the
 * server.
 */
package com.zenratro.secnotes.sharing;

import app.notes.list.BaseActivity;
import adapters.SharedUsersAdapter;
import app.notes.data.NoteRepository;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedEditHandler extends BaseActivity {

    String noteTitle;
    long noteId;
    NoteRepository noteDatabase;
    /**
     * Each inner list holds two strings, the key and then the value of one entry in the server's
     * "emails" object. The adapter is built on this same list object and the field is final, so it
     * is only ever cleared and refilled, never replaced.
     */
    private final ArrayList<ArrayList<String>> sharedUsers = new ArrayList<>();
    SharedUsersAdapter sharedUserAdapter;
    private String noteUuid;
    private ProgressBar progressBar;


    /**
     * Refetches the full shared-user list for noteUuid. If the network is unavailable it returns
     * at once, leaving the list and the progress bar as they were.
     */
    private void loadSharedUsers() {
        if (AppUtils.isNetworkUnavailable(this)) {
            showToast("ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
            return;
        }

        // The list is cleared on the calling thread before the request is sent, and the adapter is
        // notified. The worker thread reads the response into its own list, which replaces the
        // contents of the shared list on the UI thread once the whole response has been read.
        sharedUsers.clear();
        sharedUserAdapter.notifyDataSetChanged();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetch shared-users from the server
                    JSONObject data = new JSONObject();
                    data.put("uuid", noteUuid);
                    // A null result is handled as a connection failure; any other result is read
                    // as the parsed reply body.
                    JSONObject res = AppUtils.postJson(AppUtils.apiUrl("/app/sharedusers/"), app.getAuthToken(), data);
                    if (res == null) {
                        showToastOnUi(SharedEditHandler.this, "ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
                        // Called here only to hide the progress bar; the list was already cleared,
                        // so the user sees an empty list after the error toast.
                        refreshSharedUsersList();
                        return;
                    }
                    // If "data" or "emails" is missing, a JSONException goes to the outer catch,
                    // which stops the progress bar; the cleared list stays empty.
                    JSONObject resData = res.getJSONObject("data");
                    JSONObject dataEmails = resData.getJSONObject("emails");
                    AppLog.addLogMessage("Got emails - " + dataEmails.toString());
                    // Each key becomes one row holding the key and its string value. For example,
                    // {"k1":"v1","k2":"v2"} yields the two rows [k1,v1] and [k2,v2], in the order
                    // the iterator returns the keys.
                    Iterator<String> emailsIterator = dataEmails.keys();
                    // Building into a local list keeps the worker thread from changing
                    // sharedUsers, which the adapter reads on the UI thread.
                    final ArrayList<ArrayList<String>> loadedUsers = new ArrayList<>();
                    while (emailsIterator.hasNext()) {
                        String key = emailsIterator.next();
                        loadedUsers.add(new ArrayList<String>(Arrays.asList(key, dataEmails.getString(key))));
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Clearing before addAll makes this a replace rather than an append,
                            // even if results from another load were added first.
                            sharedUsers.clear();
                            sharedUsers.addAll(loadedUsers);
                            refreshSharedUsersList();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshSharedUsersList();
                }
            }
        });

        thread.start();
    }

    /**
     * Safe to call from worker threads because all its work is posted to the UI thread; it hides
     * the progress bar and tells the adapter the whole data set changed.
     */
    private void refreshSharedUsersList() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Stop progress bar
                progressBar.setVisibility(View.GONE);
                // Refresh list
                sharedUserAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The View argument is unused. This reads the email field, rejects an empty value or a missing
     * network, swaps the form for the loader, and posts uuid, email and title to the save
     * endpoint.
     */
    public void addShareduser(View view) {

        EditText email = findViewById(R.id.email);
        String inputEmail = email.getText().toString();

        AppLog.addLogMessage("Adding shared user - " + inputEmail);

        if (inputEmail.isEmpty()) {
            showToast("Invalid email", Toast.LENGTH_SHORT);
            return;
        }

        if (AppUtils.isNetworkUnavailable(this)) {
            showToast("ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
            return;
        }

        // Show loader and hide form
        findViewById(R.id.shareuserloader).setVisibility(View.VISIBLE);
        findViewById(R.id.shareuserform).setVisibility(View.GONE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("uuid", noteUuid);
                    // inputEmail can be captured by the anonymous class because it is never
                    // reassigned.
                    data.put("email", inputEmail);
                    data.put("title", noteTitle);
                    JSONObject res = AppUtils.postJson(AppUtils.apiUrl("/app/savesharedusers/"), app.getAuthToken(), data);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The return still runs the finally block below, which hides the
                                // loader and shows the form again.
                                if (res == null) {
                                    showToast("ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                // Only the exact status "success" counts; any other status shows
                                // the server's "message". A missing key throws JSONException,
                                // which the catch below reports.
                                if (res.getString("status").equals("success")) {
                                    // Clear the input field
                                    ((EditText) findViewById(R.id.email)).setText("");
                                    // On add, the local flag is set to the fixed value 1 before
                                    // the list is reloaded.
                                    noteDatabase.setShared(noteId, 1);
                                    loadSharedUsers();
                                } else {
                                    showToast("ERROR: " + res.getString("message"), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                showToast("ERROR: An unexpected error happened!", Toast.LENGTH_SHORT);
                                AppLog.addException(e);
                            } finally {
                                findViewById(R.id.shareuserloader).setVisibility(View.GONE);
                                findViewById(R.id.shareuserform).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // Delete email from the server and update the list
    public void removeShareduser(final String email) {
        if (email.isEmpty()) {
            showToast("Invalid email", Toast.LENGTH_SHORT);
            return;
        }
        AppLog.addLogMessage("Removing shared user - " + email);
        if (AppUtils.isNetworkUnavailable(this)) {
            showToast("ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("uuid", noteUuid);
                    data.put("email", email);
                    data.put("title", noteTitle);
                    JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/app/deletesharedusers/"), app.getAuthToken(), data);
                    if (response == null) {
                        // On a null reply it returns after the toast, so neither the list nor the
                        // local shared flag changes.
                        showToastOnUi(SharedEditHandler.this, "ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (response.getString("status").equals("success")) {
                                    // Here the local shared flag takes the integer the server
                                    // returns in data.shared, not a fixed value as in the add
                                    // path.
                                    noteDatabase.setShared(noteId, response.getJSONObject("data").getInt("shared"));
                                    loadSharedUsers();
                                } else {
                                    showToast("ERROR: " + response.getString("message"), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                showToast("ERROR: An unexpected error occurred!", Toast.LENGTH_SHORT);
                                AppLog.addException(e);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noteDatabase = NoteRepository.getInstance(this);
        Bundle extras = getIntent().getExtras();
        // getExtras() must be non-null. A missing "_id" gives the Bundle default 0, and a missing
        // "title" gives null, which would then be shown in the heading text.
        noteId = extras.getLong("_id");
        // The uuid is resolved once here because all three requests send it rather than the local
        // id.
        noteUuid = noteDatabase.getUuid(noteId);
        noteTitle = extras.getString("title");
        setContentView(R.layout.sharednote_edit_ui);
        progressBar = findViewById(R.id.sharedloader);
        TextView titleTxtV = findViewById(R.id.sharedtitle);
        titleTxtV.setText("Share \"" + noteTitle + "\" with other SecNotes users");
        // Setup shared users list
        sharedUserAdapter = new SharedUsersAdapter(this, sharedUsers);
        RecyclerView shareduserRecyclerV = findViewById(R.id.recyclerview_sharedusers);
        shareduserRecyclerV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        shareduserRecyclerV.setItemAnimator(new DefaultItemAnimator());
        shareduserRecyclerV.setAdapter(sharedUserAdapter);
        // This is the only load besides the ones that follow a successful add or remove.
        loadSharedUsers();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
