/*
 * Holds the views of one checklist row and refreshes them from an item map. Clicks, long clicks
 * and drag-handle touches are passed back to ChecklistEdit together with this holder and its
 * adapter position. bindNote applies the checked or unchecked style first, then the selection-mode
 * look, then the text size and font from ChecklistEdit. Because the selection step sets the row
 * background after setChecked or setUnChecked, its background takes effect while selection mode is
 * on.
 */
package com.zenratro.secnotes.checklist;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.FontUtils;
import com.zenratro.secnotes.utils.AppLog;

import java.util.HashMap;

// holder for storing views in list
public class ChecklistRecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private View view;
    private TextView itemText;
    private TextView itemComment;
    private ImageView checkedImg;
    private ImageView sortImg;
    private ImageView selectImg;
    private ChecklistEdit checklistEdit;

    public ChecklistRecyclerHolder(final ChecklistEdit checklistEdit, final ChecklistRecyclerAdapter adapter, View v) {
        super(v);

        view = v;
        this.checklistEdit = checklistEdit;

        itemText = v.findViewById(R.id.checklist_text);
        itemComment = v.findViewById(R.id.checklist_comment);
        checkedImg = v.findViewById(R.id.checklist_item_checked);
        sortImg = v.findViewById(R.id.drag_handle);
        selectImg = v.findViewById(R.id.listselect_checkbox);

        v.setOnClickListener(this);
        v.setOnLongClickListener(this);

        // touching the drag handle starts dragging this item
        sortImg
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch on the handle, so none of them reach
                        // the row's click handlers; only the initial press starts the drag.
                        if (MotionEventCompat.getActionMasked(event) ==
                                MotionEvent.ACTION_DOWN) {
                            checklistEdit.startDraggingListItem(ChecklistRecyclerHolder.this);
                        }
                        return true;
                    }
                });
    }

    public void bindNote(HashMap<String, Object> item) {

        itemText.setText((String)item.get("text"));
        // The comment must be a non-null String, because it is cast and tested with no null check;
        // an empty comment hides its view with GONE, so it takes no space.
        if(((String)item.get("comment")).isEmpty()){
            itemComment.setVisibility(View.GONE);
        }else{
            itemComment.setVisibility(View.VISIBLE);
            itemComment.setText((String)item.get("comment"));
        }
        // The checked value must be a non-null Boolean, because it is unboxed here.
        if((Boolean)item.get("checked")){
            setChecked();
        }else{
            setUnChecked();
        }

        // show images depending on whether selection mode is on
        if(checklistEdit.isSelecting){
            selectImg.setVisibility(View.VISIBLE);
            // selectedArr is looked up by adapter position, not by item, and a solid colour
            // replaces the background that setChecked or setUnChecked set.
            if(checklistEdit.selectedArr.contains(getAdapterPosition())){
                AppLog.addLogMessage("Setting green image for " + getAdapterPosition());
                selectImg.setImageResource(R.drawable.ic_checkbox_active);
                view.setBackgroundColor(ContextCompat.getColor(checklistEdit, R.color.listitemselectedbg));
            }else{
                selectImg.setImageResource(R.drawable.ic_checkbox_inactive);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            // In selection mode the drag handle and the select box take the place of the checked
            // mark.
            sortImg.setVisibility(View.VISIBLE);
            checkedImg.setVisibility(View.GONE);
        }else{
            selectImg.setVisibility(View.GONE);
            sortImg.setVisibility(View.GONE);
            if((Boolean)item.get("checked")){
                checkedImg.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the mark's space reserved in the layout, unlike GONE.
                checkedImg.setVisibility(View.INVISIBLE);
            }
        }


        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, checklistEdit.getTextSize());
        // set custom font
        FontUtils.applyFont(checklistEdit, itemText, checklistEdit.getFont());
        // Comments are drawn 2 sp smaller than the item text, e.g. 14 sp for a text size of 16.
        itemComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, checklistEdit.getTextSize() - 2);
        // set custom font
        FontUtils.applyFont(checklistEdit, itemComment, checklistEdit.getFont());
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row is no longer
        // bound, so ChecklistEdit may receive -1.
        checklistEdit.onListItemClick(v, this, getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        checklistEdit.onListItemLongClick(v, this, getAdapterPosition());
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    public void setChecked(){
        checkedImg.setVisibility(View.VISIBLE);
        // OR-ing the flag adds strike-through without dropping other paint flags such as
        // antialiasing.
        itemText.setPaintFlags(itemText.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);
        itemText.setTextColor(ContextCompat.getColor(checklistEdit, R.color.checklistselectedtext));
        itemComment.setPaintFlags(itemText.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);
        itemComment.setTextColor(ContextCompat.getColor(checklistEdit, R.color.checklistselectedtext));
        view.setBackgroundResource(R.drawable.checklist_checked_item_background_selector);
    }

    public void setUnChecked(){
        checkedImg.setVisibility(View.INVISIBLE);
        // AND with the inverted flag clears only the strike-through bit.
        itemText.setPaintFlags(itemText.getPaintFlags()
                & (~Paint.STRIKE_THRU_TEXT_FLAG));
        itemText.setTextColor(ContextCompat.getColor(checklistEdit, R.color.table_text_color));
        itemComment.setPaintFlags(itemText.getPaintFlags()
                & (~Paint.STRIKE_THRU_TEXT_FLAG));
        itemComment.setTextColor(ContextCompat.getColor(checklistEdit, R.color.table_text_color));
        view.setBackgroundResource(R.drawable.list_item_background_selector);
    }

    /**
     * Returns the row's root view, the same view whose background bindNote and the check methods
     * change.
     */
    public View getView(){
        return view;
    }
}
