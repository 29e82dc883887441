/*
 * Shows an AlertDialog built from the key_gen_progress layout and routes its message text to that
 * layout's own TextView. showProgressWithListener constructs the dialog, sets the title, message,
 * cancel behaviour and listener, then shows it. showProgress does the same with no cancel
 * listener.
 */
package com.zenratro.secnotes.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenratro.secnotes.R;

import java.text.NumberFormat;

public class ProgressDialogHelper extends AlertDialog
{
    private final TextView messageView;

    public ProgressDialogHelper(Context context) {
        super(context);

        setupPercentFormat();

        // The layout is inflated again below so the message view can be looked up on the instance
        // passed to setView.
        setContentView(R.layout.key_gen_progress);

        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.key_gen_progress, null);
        setView(view);

        // The view is looked up here rather than after show, so setMessage works before the dialog
        // is shown, as showProgressWithListener needs.
        messageView = view.findViewById(R.id.message);
    }

    private void setupPercentFormat() {
        NumberFormat mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    public static ProgressDialogHelper showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                                    boolean cancelable) {
        return showProgressWithListener(context, title, message, indeterminate, cancelable, null);
    }

    public static ProgressDialogHelper showProgressWithListener(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                                                boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialogHelper dialog = new ProgressDialogHelper(context);
        dialog.setTitle(title);
        // This calls the setMessage override below, which writes to the layout's TextView rather
        // than AlertDialog's built-in message area.
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // A null listener is accepted and means cancellation runs no callback.
        dialog.setOnCancelListener(cancelListener);

        dialog.show();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Indeterminate mode only produces a log entry; nothing in the view changes.
     */
    public void setIndeterminate(boolean indeterminate) {
        if(indeterminate) {
            AppLog.addLogMessage("Is indeterminate");
        }
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
