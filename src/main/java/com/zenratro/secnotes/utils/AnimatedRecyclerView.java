/*
 * RecyclerView that plays a staggered entry animation on its visible children at each layout while
 * the owning NotesListActivity reports animation enabled, and ignores touches until that is done.
 * The kind of animation comes from an integer setting on SecnotesApplication. Once the last child
 * is scheduled, a delayed task marks the animation done and switches the activity's flag off, so
 * later layouts skip straight to accepting touches.
 */
package com.zenratro.secnotes.utils;

import app.notes.list.NotesListActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;

public class AnimatedRecyclerView extends RecyclerView {

    /**
     * The casts in both constructors require the view to be inflated by a NotesListActivity; any
     * other context throws ClassCastException.
     */
    private NotesListActivity activity;
    private boolean animationDone = false;

    public AnimatedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        activity = (NotesListActivity) context;
    }

    public AnimatedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (NotesListActivity) context;
    }

    private void animateChildView(final View view, final int i) {
        int listAnimation = ((SecnotesApplication) activity.getApplication()).getListAnimation();
        // Setting 0 means no animation. Values other than 1 to 4 also leave animation null, so
        // nothing runs.
        if (listAnimation == 0) {
            return;
        }
        Animation animation = null;
        switch (listAnimation) {
            case 1:
                animation = AnimationUtils.loadAnimation(activity, R.anim.list_animateleft);
                break;
            case 3:
                animation = AnimationUtils.loadAnimation(activity, R.anim.list_animateright);
                break;
            case 2:
                animation = AnimationUtils.loadAnimation(activity, R.anim.list_scaledown);
                break;
            case 4:
                animation = AnimationUtils.loadAnimation(activity, R.anim.list_scaleup);
                break;
        }
        if (animation != null) {
            view.animate().cancel();
            // Each child starts 60 ms after the previous one, beginning at 200 ms: five children
            // start at 200, 260, 320, 380 and 440 ms.
            animation.setStartOffset(i * 60 + 200);
            view.startAnimation(animation);
        }
    }


    // Touches are swallowed until the entry animation has finished
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!animationDone) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (activity.isAnimationEnabled()) {
            AppLog.addLogMessage("Animation enabled, starting");
            for (int i = 0; i < getChildCount(); i++) {
                animateChildView(getChildAt(i), i);
                if (i == getChildCount() - 1) {
                    // For five children the last index is 4, so the flag flips after 340 ms. With
                    // no children nothing is posted, and animationDone stays false until a later
                    // layout.
                    getHandler().postDelayed(() -> {
                        animationDone = true;
                        activity.setAnimationEnabled(false);
                    }, i * 60 + 100);
                }
            }

        } else {
            AppLog.addLogMessage("Animation not enabled, skipping");
            animationDone = true;
        }

    }
}
