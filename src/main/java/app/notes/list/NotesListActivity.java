/*
 * Shows notes and folders in a RecyclerView that is fed by a cursor loader, and handles folder
 * navigation, multi-selection and confirmed bulk actions (permanent delete, trash, archive,
 * restore). Each confirmed action records the affected adapter positions in
 * pendingRemovePositions, changes the rows through NoteRepository, queues server sync, marks a
 * cloud backup and restarts the loader. onLoadFinished then uses those pending positions to
 * animate the change, or swaps the whole cursor when none are pending. folderStack holds the path
 * of folder ids below root 0, and scrollStates keeps one scroll pair per depth of that stack; both
 * are saved and restored through the instance state bundle. Item clicks open an editor chosen by
 * the view's type tag, after checking the protection mode and unlock state.
 */
package app.notes.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.backups.BackupStatus;
import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.AnimatedRecyclerView;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.TextCodec;
import app.notes.data.NoteRepository;
import app.notes.attachments.AttachmentCleaner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

public class NotesListActivity extends HomeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Built in onCreate while cursor is still null; it only receives real rows when onLoadFinished
     * swaps in the loaded cursor.
     */
    protected NoteListAdapter adapter;
    /**
     * Most recent cursor delivered by the loader; toggleSelectAll reads the ids for "select all"
     * from it.
     */
    protected Cursor cursor;
    protected NoteRepository database;
    /**
     * One [firstVisiblePosition, topOffsetPx] pair per folder depth, indexed by folderStack.size()
     * - 1, so each level returns to its own scroll spot.
     */
    protected ArrayList<ArrayList<Integer>> scrollStates;

    //folder stack => root/f1/f2/f3/f4 -> ["0", f1Id, f2Id, f3Id] (we need to know the parent in all cases, except root.)
    protected ArrayList<Long> folderStack;
    protected boolean firstResume = true;
    /**
     * Compared with the selection size to set allSelected, and used as the upper bound for a
     * restored scroll position.
     */
    protected int totalItemCount = 0;
    protected boolean allSelected = false;

    //whether we are in selection mode
    protected boolean selectionMode = false;
    //list of items selected by user
    protected ArrayList<Long> selectedIds;

    //list of positions that need to be updated on next loader finish
    protected ArrayList<Integer> pendingRemovePositions;
    /**
     * Positions animated as insertions when the next load finishes.
     */
    protected ArrayList<Integer> pendingMovePositions;
    /**
     * Positions that only get notifyItemChanged, with no insert or remove animation, on the next
     * load.
     */
    protected ArrayList<Integer> pendingUpdatePositions;
    //backup of all notes
    protected ArrayList<Long> allItemIds;
    protected boolean searchMode = false;
    protected String folderTitle = "";

    protected MenuItem actionMenuItem;
    protected boolean animationEnabled = true;
    protected Long pendingFolderId;
    protected byte mode;

    protected AnimatedRecyclerView recyclerView;
    /**
     * Set by the info button when a protected item is tapped while locked: [item id, "true"], kept
     * for use after unlocking.
     */
    protected String[] pendingActionArgs;
    protected Gson jsonHelper;
    /**
     * Set once in onCreate to 0, 1 or 2.
     */
    public int randomIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        //initialize variables
        folderStack = new ArrayList<>();
        scrollStates = new ArrayList<>();
        selectedIds = new ArrayList<>();
        pendingRemovePositions = new ArrayList<>();
        pendingMovePositions = new ArrayList<>();
        pendingUpdatePositions = new ArrayList<>();
        allItemIds = new ArrayList<>();
        MobileAds.initialize(this);

        database = NoteRepository.getInstance(this);

        FrameLayout contentFrame = findViewById(R.id.content_frame);
        // Because a non-null root is passed, inflate attaches the layout to that new LinearLayout
        // and returns the LinearLayout, which is then added as the first child of the content
        // frame.
        View v1 = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.note_list_contents2, new LinearLayout(this));
        contentFrame.addView(v1, 0);


        recyclerView = findViewById(R.id.noteListView);
        adapter = new NoteListAdapter(this, cursor, database, 1);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        uiHelper.initNavigation();

        //two initial scroll states
        scrollStates.add(new ArrayList<>(Arrays.asList(0, 0)));
        scrollStates.add(new ArrayList<>(Arrays.asList(0, 0)));
        // Root id 0 stays at index 0: handleBackPressed only pops while the stack holds more than
        // one entry.
        folderStack.add(0L); //root folder
        randomIndex = (new Random()).nextInt(3);
        jsonHelper = new GsonBuilder().create();

        // Each status change posts showPending to the recycler view's message queue, so the dialog
        // helper runs on the main thread after the current UI work.
        app.getStatusLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer data) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogHelper.showPending(NotesListActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Permanently deletes notes and folders after a confirmation whose title depends on the count
     * and on whether a single item has type code 4, the code treated as a folder. On Yes, each
     * id's adapter position is recorded for the removal animation before its row is deleted. The
     * [id, uuid] pairs are gathered for queueServerDeletes, and then the loader is restarted.
     */
    protected void deleteItems(final ArrayList<Long> ids) {
        for (long id : ids) {
            AppLog.addLogMessage("GotID: " + id);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (ids.size() == 1) {
            if (database.getTypeCode(ids.get(0)) == 4) {
                alert.setTitle("Delete this folder?");
            } else {
                alert.setTitle("Delete this note?");
            }
        } else {
            alert.setTitle("Delete selected items?");
        }
        alert.setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearSelection();
                        int typeCode;
                        ArrayList<String[]> deleteUuids = new ArrayList<>();
                        for (long nId : ids) {
                            AppLog.addLogMessage("Checking type for: " + nId);
                            // The position is looked up while the row is still in the adapter's
                            // current cursor; once the reload finishes, the id would no longer be
                            // found.
                            pendingRemovePositions.add(adapter.getPositionForId(nId));
                            typeCode = database.getTypeCode(nId);
                            if (typeCode == 4) {
                                AppLog.addLogMessage("Deleting folder..");
                                // The folder's uuid and those of all its descendants are read
                                // before deleteFolderRecursive, because they cannot be read once
                                // the rows are gone.
                                deleteUuids.add(new String[]{Long.toString(nId), database.getUuid(nId)});
                                deleteUuids.addAll(database.getChildNoteIdAndUuids(nId, null, true));
                                database.deleteFolderRecursive(nId);
                            } else {
                                // Called with false before deleteNote, while the raw title and
                                // type code can still be read from the row.
                                handleShortcut(false, nId, database.getRawTitle(nId), database.getTypeCode(nId));
                                deleteUuids.add(new String[]{Long.toString(nId), database.getUuid(nId)});
                                database.deleteNote(nId);
                                AttachmentCleaner cleaner = new AttachmentCleaner(NotesListActivity.this);
                                // A failure while removing attachments is only logged, so the
                                // remaining ids are still deleted and the reload still happens.
                                try {
                                    cleaner.deleteAttachments(nId);
                                } catch (Exception e) {
                                    AppLog.addException(e);
                                }
                            }
                        }
                        uiHelper.updateMenuCounts();
                        saveScrollState();
                        reloadData(false);
                        queueServerDeletes(deleteUuids);
                        markCloudBackup(true);
                        onSelectionChanged();
                        showToast("Done removing notes", Toast.LENGTH_SHORT);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alert.create().show();
    }

    /**
     * Moves the items to trash rather than deleting them. reorderDeleted runs first, and then each
     * item gets a decreasing negative sort order: for ids [7, 9], item 7 gets -1 and item 9 gets
     * -2. For folders, the descendant ids are added to the list passed to queueServerSaves, so
     * their changed state is synced along with the folder.
     */
    protected void purgeItems(final ArrayList<Long> ids) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (ids.size() == 1) {
            if (database.getTypeCode(ids.get(0)) == 4) {
                alert.setTitle("Delete this folder?");
            } else {
                alert.setTitle("Delete this note?");
            }
        } else {
            alert.setTitle("Delete selected items?");
        }
        alert.setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        database.reorderDeleted();
                        clearSelection();
                        ArrayList<Long> deleteIds = new ArrayList<>();
                        int sortOrder = -1;
                        for (long nId : ids) {
                            pendingRemovePositions.add(adapter.getPositionForId(nId));
                            if (database.getTypeCode(nId) == 4) {
                                database.trashFolder(nId, sortOrder);
                                deleteIds.add(nId);
                                deleteIds.addAll(database.getChildNoteIds(nId, null, true));
                            } else {
                                database.moveToTrash(nId, sortOrder);
                                deleteIds.add(nId);
                            }
                            sortOrder--;
                        }
                        queueServerSaves(deleteIds, true);
                        markCloudBackup(true);
                        onSelectionChanged();
                        uiHelper.updateMenuCounts();
                        saveScrollState();
                        reloadData(false);

                        showToast("Done deleting notes", Toast.LENGTH_SHORT);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alert.create().show();
    }

    /**
     * Archives the items, following the same pattern as purgeItems: reorderArchived first, then
     * sort orders -1, -2, … in list order. Folder descendants are added to the sync list, and the
     * positions are recorded for the removal animation on the next load.
     */
    protected void archiveItems(final ArrayList<Long> ids) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (ids.size() == 1) {
            if (database.getTypeCode(ids.get(0)) == 4) {
                alert.setTitle("Archive this folder?");
            } else {
                alert.setTitle("Archive this note?");
            }
        } else {
            alert.setTitle("Archive all selected items?");
        }
        alert.setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int dialogId) {
                        database.reorderArchived();
                        clearSelection();
                        ArrayList<Long> archiveIds = new ArrayList<>();
                        int sortOrder = -1;
                        for (long nId : ids) {
                            pendingRemovePositions.add(adapter.getPositionForId(nId));
                            if (database.getTypeCode(nId) == 4) {
                                database.archiveFolder(nId, sortOrder);
                                archiveIds.add(nId);
                                archiveIds.addAll(database.getChildNoteIds(nId, null, true));
                            } else {
                                database.moveToArchive(nId, sortOrder);
                                archiveIds.add(nId);
                            }
                            sortOrder--;
                        }
                        uiHelper.updateMenuCounts();
                        saveScrollState();
                        reloadData(false);
                        queueServerSaves(archiveIds, true);
                        markCloudBackup(true);
                        onSelectionChanged();
                        showToast("Done archiving notes", Toast.LENGTH_SHORT);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alert.create().show();
    }

    /**
     * Restores the items from trash or archive into the normal list. reorderNormal(0L) runs first,
     * and each restored item then gets sort orders -1, -2, … in order. Positions go to
     * pendingRemovePositions because the restored items leave the list currently shown.
     */
    protected void restoreItems(ArrayList<Long> ids) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (ids.size() == 1) {
            if (database.getTypeCode(ids.get(0)) == 4) {
                alert.setTitle("Restore this folder?");
            } else {
                alert.setTitle("Restore this note?");
            }
        } else {
            alert.setTitle("Restore selected items?");
        }
        final ArrayList<Long> restoreIds = ids;

        alert.setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        database.reorderNormal(0L);
                        clearSelection();
                        ArrayList<Long> restoredIds = new ArrayList<>();
                        int sortOrder = -1;
                        for (long nId : restoreIds) {
                            pendingRemovePositions.add(adapter.getPositionForId(nId));
                            if (database.getTypeCode(nId) == 4) {
                                database.restoreFolder(nId, sortOrder);
                                restoredIds.add(nId);
                                restoredIds.addAll(database.getChildNoteIds(nId, null, true));
                            } else {
                                database.restoreNote(nId, sortOrder);
                                restoredIds.add(nId);
                            }
                            sortOrder--;
                        }
                        uiHelper.updateMenuCounts();
                        saveScrollState();
                        reloadData(false);
                        queueServerSaves(restoredIds, true);
                        markCloudBackup(true);
                        onSelectionChanged();

                        showToast("Done restoring notes", Toast.LENGTH_SHORT);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alert.create().show();

    }

    /**
     * Always false in this class.
     */
    public boolean canSelectItems() {
        return false;
    }

    /**
     * Empty hook, called after every bulk action and when search mode ends.
     */
    protected void onSelectionChanged() {

    }

    //main interactive methods
    public void onItemClicked(long id, View view) {
        // While in search mode, tapping a result does nothing.
        if (searchMode) {
            //disallow editing/viewing searchMode results
            return;
        }
        if (selectionMode) {
            if (selectedIds.contains(id)) {
                // id is a primitive long, so remove(id) cannot match remove(int index); it boxes
                // to Long and removes by value.
                selectedIds.remove(id);
            } else {
                selectedIds.add(id);
            }

            AppLog.addLogMessage(selectedIds.size() + ", " + totalItemCount);
            // For example, with 5 items shown and 5 ids selected, allSelected becomes true, so the
            // next toggleSelectAll clears the selection instead of filling it.
            allSelected = selectedIds.size() == totalItemCount;

            // Deselecting the last item leaves selection mode entirely.
            if (selectedIds.isEmpty()) {
                clearSelection();
            } else {
                // Saving and restoring around the full refresh keeps the list at the same scroll
                // spot.
                saveScrollState();
                adapter.notifyDataSetChanged();
                restoreScrollState();
            }
        } else {
            // Both tags are required: the protection tag is unboxed to a primitive boolean and the
            // type is passed to openItem.
            Integer typeC = (Integer) view.getTag(R.id.item_node_type);
            boolean protectedItem = (boolean) view.getTag(R.id.item_password_protected);
            AppLog.addLogMessage("protection of clicked item "+ protectedItem);
            //identify if we show protected items, current note is protected and session is not yet unlocked
            if (app.getProtectionMode() == 0) {
                // Protection mode 0 opens any item directly; mode 1 asks for unlock only for
                // protected items while the session is locked; any other mode opens normally.
                openItem(typeC, id);
            } else if (app.getProtectionMode() == 1) {
                //ask for unlock
                AppLog.addLogMessage("From showprotected, " + app.isUnlocked() + ", " + protectedItem);
                if (!app.isUnlocked() && protectedItem) {
                    //unlock this item's folder
                    app.setPendingNoteId(id);
                    // The id is stored as pending before locking, so that the item can be opened
                    // once the unlock succeeds.
                    lockApp();
                } else {
                    openItem(typeC, id);
                }

            } else {
                //show protected but not applicable, show normally
                openItem(typeC, id);
            }
        }

    }

    /**
     * A return of false leaves the long press unconsumed, which happens only for type 6 items.
     * Search mode consumes it without doing anything. Inside selection mode it toggles the item,
     * and otherwise it starts a new selection with this item.
     */
    public boolean onItemLongClicked(long id, View view) {
        //type 6 items can't be selected
        if ((Integer) view.getTag(R.id.item_node_type) == 6) {
            return false;
        }
        if (searchMode) {
            return true;
        }
        if (selectionMode) {
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
            } else {
                selectedIds.add(id);
            }
            if (selectedIds.isEmpty()) {
                clearSelection();
            } else {
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        startSelection(id);
        return true;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * The id tag is stored as a String and parsed here. A protected item in a locked session
     * stores [id, "true"] as the pending action and locks with mode 4 instead of showing its
     * details.
     */
    public void setClickListenerForInfoButt(View infoButton) {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = Long.parseLong((String) v.getTag(R.id.item_node_id));
                boolean protectedItem = (boolean) v.getTag(R.id.item_password_protected);
                if (protectedItem && !app.isUnlocked()) {
                    //attempt unlock
                    pendingActionArgs = new String[]{Long.toString(id), Boolean.toString(true)};
                    NotesListActivity.this.lockAppWithMode(4);
                } else {
                    showItemDetails(id);
                }
            }
        });
    }

    /**
     * Reads one row, including its body, and builds a details dialog. The codec key is the app
     * password when seclevel equals "protected", and a constant string otherwise; the stored title
     * is decrypted with it. Timestamps are shown relative to now with minute granularity, for
     * example "5 minutes ago".
     */
    @SuppressLint("SetTextI18n")
    public void showItemDetails(long id) {
        Cursor details = database.getNoteById(id, true);
        // Assumes the id exists; the columns below are read from the first row.
        details.moveToFirst();
        boolean passwordProtected = details.getString(details.getColumnIndex("seclevel")).equals("protected");

        LayoutInflater inflater = LayoutInflater.from(this);
        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(this);

        // The "type" column decides the layout: folders show the child count (element 0 of
        // getChildCounts), while notes show the update time, size and md5 column.
        if (details.getString(details.getColumnIndex("type")).equals("folder")) {
            @SuppressLint("InflateParams")
            final View v2 = inflater.inflate(R.layout.list_dialog_folder, new LinearLayout(this));
            alert.setView(v2);
            CodecFactory factory = new CodecFactory();
            TextCodec codec = factory.createCodec((byte) 2, passwordProtected ? app.getPassword() : "nopassword");
            ((TextView) v2.findViewById(R.id.detailsTitle)).setText(AppUtils.toDisplayText(codec.decrypt(details.getString(details.getColumnIndex("title")))).toString().trim());
            ((TextView) v2.findViewById(R.id.detailsCreatedAt)).setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(details.getString(details.getColumnIndex("createdat"))), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString());
            ((TextView) v2.findViewById(R.id.detailsItems)).setText(Integer.toString(database.getChildCounts(id)[0]));
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

        } else {
            @SuppressLint("InflateParams") final View v = inflater.inflate(R.layout.list_dialog_note, new LinearLayout(this));
            alert.setView(v);
            CodecFactory factory = new CodecFactory();
            TextCodec codec = factory.createCodec((byte) 2, passwordProtected ? app.getPassword() : "nopassword");
            ((TextView) v.findViewById(R.id.detailsTitle)).setText(AppUtils.toDisplayText(codec.decrypt(details.getString(details.getColumnIndex("title")))).toString().trim());
            ((TextView) v.findViewById(R.id.detailsCreatedAt)).setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(details.getString(details.getColumnIndex("createdat"))), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString());
            ((TextView) v.findViewById(R.id.detailsUpdatedAt)).setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(details.getString(details.getColumnIndex("updatedat"))), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString());
            ((TextView) v.findViewById(R.id.detailsSize)).setText(AppUtils.formatSize(details.getString(details.getColumnIndex("body")).getBytes(StandardCharsets.ISO_8859_1).length, true));
            ((TextView) v.findViewById(R.id.detailsMd5)).setText(details.getString(details.getColumnIndex("md5")));
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

        }

        AlertDialog alert11 = alert.create();

        if (details.getString(details.getColumnIndex("type")).equals("folder")) {
            alert11.setTitle("Folder Details");
        } else {
            alert11.setTitle("Note Details");
        }

        // Closed only after every column read above, and before the dialog is shown.
        details.close();
        alert11.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        AppLog.addLogMessage("Loader reset..");
        // Passing null makes the adapter drop the cursor the loader is about to release.
        adapter.swapCursor(null, true);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the current level's position so onResume and onSaveInstanceState can restore it.
        saveScrollState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set only after the first resume has finished, so onResume skips its reload just once.
        firstResume = false;

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so the lists loaded here replace the defaults set
        // there. jsonHelper is already built at this point.
        super.onRestoreInstanceState(savedInstanceState);
        String jsonValue = savedInstanceState.getString("scrollSTATES");
        scrollStates = jsonHelper.fromJson(jsonValue, new TypeToken<ArrayList<ArrayList<Integer>>>() {
        }.getType());
        AppLog.addLogMessage("Restoring scroll state data - " + scrollStates.get(0));
        long[] folderLevels = savedInstanceState.getLongArray("folderLEVELS");
        // requireNonNull throws if the bundle lacks "folderLEVELS"; it is always written together
        // with "scrollSTATES" in onSaveInstanceState.
        folderStack = AppUtils.toLongList(Objects.requireNonNull(folderLevels));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (folderStack.size() > 1) {
            // Inside a folder, the title is the top folder's raw title; at root it is folderTitle.
            showPlainMessage(database.getRawTitle(folderStack.get(folderStack.size() - 1)));
        } else {
            showPlainMessage(folderTitle);
        }

        // The first resume skips the reload, and so does any resume while a note waits to be opened;
        // later resumes requery so that edits made in the editor activities show up.
        if (!firstResume && app.getPendingNoteId() <= 0L) {
            reloadData(false);
        }

        uiHelper.updateMenuCounts();

        // Runs on every resume, including the first, after any reload has been started.
        restoreScrollState();

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showPending(NotesListActivity.this);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current position is saved first, so the bundle holds the latest scroll spot for this
        // level.
        saveScrollState();

        String json = (new Gson()).toJson(scrollStates, new TypeToken<ArrayList<ArrayList<Integer>>>() {
        }.getType());

        AppLog.addLogMessage("Saving Scroll state - " + json);

        // For example, a root scrolled to item 12 with a folder below it gives [[12,-30],[0,0]],
        // and folderStack [0, 15] is stored as a long array.
        outState.putString("scrollSTATES", json);
        outState.putLongArray("folderLEVELS", AppUtils.toLongArray(folderStack));

    }

    public void onStartDrag(RecyclerView.ViewHolder holder) {
    }

    @Override
    protected void onServiceStatus(BackupStatus status) {
        super.onServiceStatus(status);
        AppLog.addLogMessage("got service status change - " + status.status);
        // Only the "updatedinapp" status refreshes the list and menu counts; other statuses are
        // left to the parent class.
        if (status.status.equals("updatedinapp")) {
            showToast("Updated from cloud sync..", Toast.LENGTH_SHORT);
            reloadData(false);
            uiHelper.updateMenuCounts();
        }
    }

    /**
     * Handles back in priority order: close the drawer, leave search, leave selection, then go up
     * one folder. It returns false only at root with nothing else open, so the caller can handle
     * back itself.
     */
    protected boolean handleBackPressed() {
        if (uiHelper.drawerOpenEnabled && uiHelper.isDrawerOpen()) {
            uiHelper.closeDrawer();
            return true;
        } else if (searchMode) {
            searchMode = false;
            // The adapter is resynced before the reload so the normal list replaces the search
            // results.
            adapter.syncPositions();
            recyclerView.setVisibility(View.VISIBLE);
            reloadData(false);
            markCloudBackup(true);
            onSelectionChanged();
            return true;
        } else if (selectionMode) {
            clearSelection();
            return true;
        } else if (folderStack.size() > 1) {
            //if its not root (bottom most level of list), user can go back to parent folder
            folderStack.remove(this.folderStack.size() - 1);
            reloadData(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores [first visible position, pixel offset of the top child] in the slot for the current
     * depth. For example, with a child top of -22 and padding 8, top is -30. If folderStack is
     * [0,5,9] and scrollStates has 2 entries, one [0,0] is appended and then slot 2 is set.
     */
    protected void saveScrollState() {
        View topItem = this.recyclerView.getChildAt(0);
        int position = folderStack.size() - 1;
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        Objects.requireNonNull(layoutManager);
        int index = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        // With no child views, for example an empty list, the offset is 0.
        int top = topItem == null ? 0 : (topItem.getTop() - this.recyclerView.getPaddingTop());
        if (scrollStates.size() < folderStack.size()) {
            int diff = folderStack.size() - scrollStates.size();
            for (int i = 0; i < diff; i++) {
                scrollStates.add(new ArrayList<>(Arrays.asList(0, 0)));
            }
        }
        scrollStates.set(position, new ArrayList<>(Arrays.asList(index, top)));

        AppLog.addLogMessage("Saving scroll state for level " + position + " - " + index + "," + top);
    }

    /**
     * Scrolls the current level back to its saved spot. The position is capped at totalItemCount:
     * a saved [12,-30] with 40 items scrolls to item 12, shifted up 30 px.
     */
    protected void restoreScrollState() {
        Integer position, top;
        int totalItemCount = this.totalItemCount;

        int location = folderStack.size() - 1;

        // A level with no saved slot is padded with [0,0] and left where it is, without scrolling.
        if (scrollStates.size() < folderStack.size()) {
            int diff = folderStack.size() - scrollStates.size();
            for (int i = 0; i < diff; i++) {
                scrollStates.add(new ArrayList<>(Arrays.asList(0, 0)));
            }

            //nothing saved for this level yet
            return;

        } else {
            ArrayList<Integer> data = scrollStates.get(folderStack.size() - 1);

            position = Math.min(data.get(0), totalItemCount);
            top = data.get(1);
        }

        AppLog.addLogMessage("Restoring scroll state for level " + location + " - " + position + "," + top);

        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        Objects.requireNonNull(layoutManager);
        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, top);
    }

    /**
     * Each non-empty pending list swaps in the cursor without a full refresh and then notifies its
     * positions in recorded order, so the RecyclerView animates them; each list is cleared after
     * use. Only when nothing is pending does the cursor swap in with a full refresh.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        AppLog.addLogMessage("Loader finished loading cursor..");
        cursor = newCursor;

        //full refresh only when no animated change is pending
        boolean hasChanges = true;

        //set list contents after delete animation
        if (!pendingRemovePositions.isEmpty()) {
            adapter.swapCursor(newCursor, false);
            //--- animation
            for (int p : pendingRemovePositions) {
                adapter.onItemRemoved(p);
                adapter.notifyItemRemoved(p);
            }
            pendingRemovePositions.clear();
            hasChanges = false;
        }

        //set list contents after move animation
        if (!pendingMovePositions.isEmpty()) {
            adapter.swapCursor(newCursor, false);
            //--- animation
            for (int p : pendingMovePositions) {
                adapter.onItemInserted(p);
                adapter.notifyItemInserted(p);
            }
            pendingMovePositions.clear();
            hasChanges = false;
        }

        //purely contents replaced here, no animation
        if (!pendingUpdatePositions.isEmpty()) {
            adapter.swapCursor(newCursor, false);
            //--- animation
            for (int p : pendingUpdatePositions) {
                adapter.notifyItemChanged(p);
            }
            pendingUpdatePositions.clear();
            hasChanges = false;
        }

        if (hasChanges) {
            adapter.swapCursor(newCursor, true);
        }

        // Both of these are overridable hooks that run after every load, whichever refresh path
        // was taken.
        restoreScrollStateAfterLoad();
        onDataLoaded();
    }

    public void onDataLoaded() {
    }

    /**
     * Overridable step for restoring scroll after a load; by default it restores the current
     * level's saved spot.
     */
    protected void restoreScrollStateAfterLoad() {
        restoreScrollState();
    }

    protected void scrollToItem(long id) {
        int position = adapter.getPositionForId(id);
        // A negative position means the id is not in the adapter, so nothing scrolls.
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Types 1, 2 and 3 start the note, spreadsheet and checklist editors with the id as "_id" and
     * request code 2. Type 4 pushes the folder onto folderStack and reloads with animation,
     * staying in this activity. Any other type does nothing.
     */
    protected void openItem(int type, long noteId) {
        AppLog.addLogMessage("From openNote");
        saveScrollState();
        Intent i;
        if (type == 1) {
            i = new Intent(this, NoteEdit.class);
        } else if (type == 2) {
            saveScrollState();
            i = new Intent(this, SpreadsheetEdit.class);
        } else if (type == 3) {
            saveScrollState();
            i = new Intent(this, ChecklistEdit.class);
        } else if (type == 4) {
            // This must come before the push, because saveScrollState writes to the slot for the
            // current depth, which is the parent's slot here.
            saveScrollState();
            folderStack.add(noteId);
            reloadData(true);
            return;
        } else {

            return;
        }
        i.putExtra("_id", noteId);
        startActivityForResult(i, 2);
    }

    //main interactive methods end

    //helper methods
    public void setAnimationEnabled(boolean state) {
        AppLog.addLogMessage("Setting animation to " + state);
        this.animationEnabled = state;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    //helper methods end

    protected void startSelection(long nId) {
        // Entering selection mode resets allSelected; an existing selection is replaced by the
        // single pressed id.
        if (!selectionMode) {
            allSelected = false;
            selectionMode = true;
        }
        selectedIds.clear();
        selectedIds.add(nId);
        adapter.notifyDataSetChanged();

        AppLog.addLogMessage("Items selected - " + selectedIds.size());
    }

    //used when going back to normal mode or listing items
    protected void clearSelection() {
        // The position is saved before the full refresh so it can be restored afterwards.
        saveScrollState();
        selectionMode = false;
        selectedIds.clear();
        adapter.notifyDataSetChanged();
        //cancel any contextual action bar views if present
        invalidateOptionsMenu();
    }

    /**
     * Sets the title for the current folder depth, records whether the change should animate, and
     * restarts loader 0 with this activity as callbacks. Restarting discards any earlier load, and
     * the result arrives in onLoadFinished.
     */
    protected void reloadData(boolean doAnimate) {
        AppLog.addLogMessage("From Filldata");
        //requery the list and repopulate
        if (folderStack.size() > 1) {
            showPlainMessage(database.getRawTitle(folderStack.get(folderStack.size() - 1)));
        } else {
            showPlainMessage(folderTitle);
        }
        this.animationEnabled = doAnimate;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Replaces buffer's contents with the _id of each cursor row, in cursor order. The loop body
     * runs before moveToNext is checked, so the cursor is expected to hold at least one row.
     */
    public void collectIds(Cursor cursor, ArrayList<Long> buffer) {
        buffer.clear();
        cursor.moveToFirst();
        do {
            buffer.add(cursor.getLong(cursor.getColumnIndex("_id")));
        } while (cursor.moveToNext());
    }

    /**
     * Returns the live list itself, so callers see later changes and their changes affect this
     * activity.
     */
    public ArrayList<Long> getAllItemIds() {
        return allItemIds;
    }


    /**
     * Returns the live selection list, the same one that the click handlers and toggleSelectAll
     * modify.
     */
    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }

    //method handlers
    protected void toggleSelectAll() {
        // When everything is already selected the selection is emptied; otherwise it is filled
        // with every id in the current cursor. Selection mode itself is not changed.
        if (allSelected) {
            selectedIds.clear();
            allSelected = false;
        } else {
            allSelected = true;
            collectIds(cursor, selectedIds);
        }
        adapter.notifyDataSetChanged();
    }
}
