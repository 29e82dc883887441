/*
 * TextView whose text from XML is parsed as HTML once, in the constructor, in legacy mode; text
 * set later through setText is shown as given. Links in the parsed text respond to taps through
 * LinkMovementMethod.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {
    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyHtml();
    }

    private void applyHtml() {
        AppLog.addLogMessage("initial text - " + this.getText());
        CharSequence sequence = Html.fromHtml(this.getText().toString(), Html.FROM_HTML_MODE_LEGACY);
        this.setText(sequence);
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return LinkMovementMethod.getInstance();
    }
}
