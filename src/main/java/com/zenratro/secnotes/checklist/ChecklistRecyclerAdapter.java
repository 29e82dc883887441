/*
 * Feeds a RecyclerView with checklist rows, one string-keyed map per item. Each row is inflated
 * from one layout and wrapped in a ChecklistRecyclerHolder, which does all the binding; the
 * adapter only hands it the map at the row's position. The list is held by reference, not copied,
 * so onItemMove reorders the caller's list in place, and each change is followed by a RecyclerView
 * notification.
 */
package com.zenratro.secnotes.checklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// checklist adapter, manages set of views for individual checklist items viewed in list
    public class ChecklistRecyclerAdapter extends RecyclerView.Adapter<ChecklistRecyclerHolder> {

        private static final int ROWTYPE_NOTE = 1;
        private NoteRepository notesAdapter;
        private ChecklistEdit checklistEdit;
        private LayoutInflater cursorInflater;
        /**
         * The holder reads each map under the keys text, comment and checked; null here means no
         * data has been loaded yet.
         */
        private ArrayList<HashMap<String, Object>> checklistData;

        public ChecklistRecyclerAdapter(ChecklistEdit checklistEdit, ArrayList<HashMap<String, Object>> checklistData) {
            this.checklistEdit = checklistEdit;
            this.cursorInflater = (LayoutInflater) checklistEdit.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.checklistData = checklistData;
        }

        // inflates a row view and wraps it in a holder
        @Override
        public ChecklistRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Passing false for attachToRoot lets the RecyclerView attach the row itself, while
            // the parent still supplies the layout parameters.
            View view = cursorInflater.inflate(R.layout.checklist_list_row_layout, parent, false);

            return new ChecklistRecyclerHolder(checklistEdit, this, view);

        }

        @Override
        public void onBindViewHolder(ChecklistRecyclerHolder holder, int position) {

            holder.bindNote(checklistData.get(position));

        }

        @Override
        public int getItemCount() {
            if (checklistData == null) {// data can be null before the initial load
                return 0;
            }
            return checklistData.size();
        }

        /**
         * When given null, the list is replaced but no notification is sent, and getItemCount
         * reports zero from then on.
         */
        public void swapData(ArrayList<HashMap<String, Object>> checklistData){
            this.checklistData = checklistData;
            if(this.checklistData != null){
                // hard reloading
                notifyDataSetChanged();
            }
        }

        public void onItemMove(int fromPosition, int toPosition) {
            AppLog.addLogMessage("Moving item from " + fromPosition + " to " + toPosition);
            // Moves the item by adjacent swaps so the items in between each shift one step; e.g.
            // moving from 1 to 3 swaps (1,2) then (2,3), which puts the moved item at 3 and the
            // former items 2 and 3 at 1 and 2. Both positions must be valid indices.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(checklistData, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(checklistData, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * There is only one row type, so any holder can be reused for any position.
         */
        @Override
        public int getItemViewType(int position) {
            return ROWTYPE_NOTE;
        }

    }
