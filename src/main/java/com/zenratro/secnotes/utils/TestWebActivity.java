/*
 * Activity that calls finish right after the base onCreate, then still inflates the test_web_view
 * layout and turns on JavaScript and automatic window opening for its WebView.
 */
package com.zenratro.secnotes.utils;

import app.notes.list.BaseActivity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenratro.secnotes.R;

public class TestWebActivity extends BaseActivity {

    WebView webView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.addLogMessage("From oncreate of TestWebActivity");
        super.onCreate(savedInstanceState);
        finish();
        setContentView(R.layout.test_web_view);
        webView = findViewById(R.id.mwebview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }
}
