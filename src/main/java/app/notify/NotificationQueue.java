/*
 * Keeps pending user notifications in the "notifications" table of NotesDatabase and shows them
 * one at a time in an activity. enqueue inserts a row and posts its type to the application's
 * status live data; showPending reads the next row with shown=0, marks it shown and displays it by
 * type. Types 1, 2, 3, 4 and 6 delete their row as soon as they are shown, while type 5 keeps it
 * for AcceptNoteTask or RejectNoteTask to delete after the server call, through the static
 * getContext and removeById accessors.
 */
package app.notify;

import app.notes.list.BaseActivity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.Toast;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.NotesDatabase;
import com.zenratro.secnotes.utils.AppLog;

public class NotificationQueue {
    /**
     * Used to open the database and, for HTML notifications, to build the WebView and its dialog.
     */
    private final Context context;

    public NotificationQueue(Context context) {
        this.context = context;
    }

    // Accessors used by the dialog listeners and their background tasks.
    static Context getContext(NotificationQueue queue) {
        return queue.context;
    }

    static void removeById(NotificationQueue queue, long id) {
        queue.removeNotification(id);
    }

    /**
     * The id is a long, so the where clause holds only digits, e.g. "_id=12".
     */
    private void removeNotification(long id) {
        AppLog.addLogMessage("Removing notification - " + id);

        NotesDatabase db = NotesDatabase.getInstance(context);
        db.delete("notifications", "_id=" + id);
    }

    /**
     * Setting shown to 1 takes the row out of the shown=0 filter in nextPending, so it is not
     * offered again even while it stays in the table.
     */
    private void markShown(long id) {
        ContentValues values = new ContentValues();
        values.put("shown", 1);

        NotesDatabase db = NotesDatabase.getInstance(context);
        db.update("notifications", values, "_id=" + id);
    }

    /**
     * The meaning of the three params depends on type and must match showPending: type 5 expects
     * sender, uuid and note title; type 6 expects note title then sender; types 1, 2, 3 and 4 read
     * only param1.
     */
    public void enqueue(byte type, String title, String param1, String param2, String param3) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("type", type);
        values.put("param1", param1);
        values.put("param2", param2);
        values.put("param3", param3);

        NotesDatabase db = NotesDatabase.getInstance(context.getApplicationContext());
        db.insert("notifications", values);

        SecnotesApplication app = (SecnotesApplication) context.getApplicationContext();
        // The byte is widened for the live data, e.g. type 5 posts 5.
        app.getStatusLiveData().postValue((int) type);
    }

    public NotificationItem nextPending() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Cursor c = db.queryFull("notifications", false, new String[] {"_id", "type", "title", "param1", "param2", "param3"}, "shown=0", null, null, null, "_id", "1");

        NotificationItem item = null;
        if (c != null){
            // If the cursor yields more than one row, the loop keeps the last; with no row or a
            // null cursor, null is returned, meaning nothing is pending.
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                byte type = (byte)c.getInt(c.getColumnIndexOrThrow("type"));
                String title = c.getString(c.getColumnIndexOrThrow("title"));
                String param1 = c.getString(c.getColumnIndexOrThrow("param1"));
                String param2 = c.getString(c.getColumnIndexOrThrow("param2"));
                String param3 = c.getString(c.getColumnIndexOrThrow("param3"));

                item = new NotificationItem(id, type, title, param1, param2, param3);
            }

            c.close();
        }

        return item;
    }

    /**
     * Synchronized, so two callers cannot take the same row before it is marked shown.
     */
    public synchronized void showPending(final BaseActivity activity) {
        AppLog.addLogMessage("Showing any notifications pending.");
        NotificationItem queueItem = nextPending();
        if (queueItem == null) {
            return;
        }

        AppLog.addLogMessage("Got notification " + queueItem);
        // Marked before display, so a second call does not show the same item again. A type
        // outside 1 to 6 is marked shown but is neither displayed nor deleted.
        markShown(queueItem.id);
        if (queueItem.type == 5) {
            // A note was shared with the user: ask whether to accept it.
            String fromuser = queueItem.param1;
            // For type 5 the params are sender, uuid and title; the row is kept until a listener's
            // task deletes it.
            String uuid = queueItem.param2;
            String title = queueItem.param3;

            String message = fromuser + " has shared a note \"" + title + "\" with you. Do you want to accept it?";

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            // Both listeners get this queue and the item, so their background tasks can delete the
            // row after the server call.
            dialog.setPositiveButton("Yes", new AcceptClickListener(this, activity, uuid, queueItem))
                    .setNegativeButton("No", new RejectClickListener(this, activity, uuid, queueItem));

            dialog.setMessage(message);
            dialog.setTitle(title);

            dialog.create().show();
        } else if (queueItem.type == 6) {
            // A shared note was taken back by its owner.
            String fromuser = queueItem.param2;
            // Type 6 stores the title in param1 and the sender in param2, the reverse of type 5.
            String title = queueItem.param1;
            String message = fromuser + " has Un-shared note \"" + title + "\" from you. It is removed from your notes list.";
            removeNotification(queueItem.id);

            AppUtils.showMessage("", message, activity);
        } else if (queueItem.type == 4) {
            // Message offering a shortcut to the settings screen.
            String message = queueItem.param1;
            String title = queueItem.title;
            removeNotification(queueItem.id);

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setPositiveButton("Go to Settings",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(activity, SettingsManager.class);
                    activity.startActivity(intent);
                }
            }).setNegativeButton("Later",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialog.setMessage(message);

            // An empty title leaves the dialog without a title.
            if (!title.isEmpty()) {
                dialog.setTitle(title);
            }
            dialog.create().show();
        } else if (queueItem.type == 1) {
            // Plain text message.
            String message = queueItem.param1;
            String title = queueItem.title;
            removeNotification(queueItem.id);

            AppUtils.showMessage(title, message, activity);
        } else if (queueItem.type == 2) {
            // HTML message shown in a web view.
            String html = queueItem.param1;
            String title = queueItem.title;
            removeNotification(queueItem.id);

            // Built with the queue's context, not the activity passed in; the HTML loads with no
            // base URL.
            WebView webview = new WebView(context);
            webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            AlertDialog dialog  = new AlertDialog.Builder(context)
                    .setView(webview)
                    .setTitle(title)
                    .setCancelable(true)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            dialog.show();
        } else if (queueItem.type == 3) {
            // Short message shown as a toast.
            String message = queueItem.param1;
            removeNotification(queueItem.id);

            // The second argument selects the toast duration; the error toasts elsewhere are short.
            activity.showToast(message, Toast.LENGTH_LONG);
        }
    }
}
