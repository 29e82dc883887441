/*
 * Hosts an HTML editor page from the app assets inside a WebView and drives it by evaluating calls
 * on the page's RE object. Each outgoing call goes through runWhenReady, which holds it back until
 * the page has finished loading. The page calls back into the methods exposed under the
 * "RichEditor" interface name. These store the html, bookmark, state JSON or clicked URL in fields
 * and most of them then notify the JsListener with a JsEvent type. Listeners read the stored
 * values through the getters, and every callback except syncContentToApp calls jsListener
 * directly, so setJsListener has to come before the page starts calling back.
 */
package com.zenratro.secnotes.notepad.richeditor;

import V3.JsEvent;
import V3.JsListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenratro.secnotes.utils.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class RichEditor extends WebView {

    /**
     * The constructor appends "?mode=prod" to this value before loading it, and onPageFinished
     * compares against the full value, so the suffix has to be in place before loadUrl runs.
     */
    private String editorUrl = "file:///android_asset/richeditor/editor.html";
    private JsListener jsListener;
    /**
     * Only onPageFinished sets this, and it gates runWhenReady. It becomes true only when the
     * finished URL equals editorUrl, ignoring case, and any other finished URL sets it back to
     * false.
     */
    private boolean pageFinished = false;

    public interface TextChangeListener {
    }

    /**
     * TEXTCOLOR and TEXTBGCOLOR act only in applyColor; every other value acts only in setState.
     */
    public enum EditorAction {
        UNDO, REDO, BOLD, ITALIC, UNDERLINE, STRIKE, UL, OL, LEFTINDENT, RIGHTINDENT, CENTERALIGN, LEFTALIGN, RIGHTALIGN,
        SUPERSCRIPT, SUBSCRIPT, TEXTCOLOR, TEXTBGCOLOR, H1, H2, H3, H4, PARAGRAPH, CHECKBOX, NEWLINE
    }

    /**
     * setInitialBookmark seeds this scroll position and syncBookmarkToApp overwrites it;
     * gotoBookmark ignores values of 0 or below, so the default 0 means no scroll.
     */
    private int bookmark = 0;
    private String clickedUrl = "";
    /**
     * Holds the last content known to the app, set either by setHtml or by a page callback; it
     * stays null until one of them runs.
     */
    private String html;
    /**
     * Stays null until the page first calls syncStateToApp; setState's PARAGRAPH case reads it.
     */
    private JSONObject stateJson;

    protected class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Comparing against editorUrl keeps scripts queued until the editor page itself, not
            // some other load, is finished.
            pageFinished = url.equalsIgnoreCase(editorUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true makes the WebView cancel every navigation the page requests, so the
            // editor page stays loaded.
            return true;
        }
    }

    /**
     * The constructor calls this, so a subclass can return its own client.
     */
    protected EditorWebViewClient createWebViewClient() {
        return new EditorWebViewClient();
    }

    private void runJavascript(String js) {
        // A null callback means any value the script returns is dropped.
        evaluateJavascript(js, null);
    }

    // Retries every 100 ms until the editor page has finished loading.
    protected void runWhenReady(final String js) {
        if (pageFinished) {
            runJavascript(js);
        } else {
            // Each pending script re-posts itself on its own, with no limit on the number of
            // retries.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    runWhenReady(js);
                }
            }, 100);
        }
    }

    public void focusEditor() {
        this.requestFocus();
        // requestFocus gives the view Android focus, while RE.focus moves focus inside the page.
        runWhenReady("javascript:RE.focus();");
    }

    public void restoreBookmark() {
        gotoBookmark(bookmark);
    }

    public void gotoBookmark(int scrollTo) {
        // Values of 0 or below are skipped; for example, restoreBookmark with the default bookmark
        // of 0 sends nothing.
        if (scrollTo > 0) {
            runWhenReady("javascript:RE.gotoBookmark(" + scrollTo + ");");
        }
    }

    public int getBookmark() {
        return bookmark;
    }

    public String getClickedUrl() {
        return clickedUrl;
    }

    public String getHtml() {
        return html;
    }

    public JSONObject getStatejson() {
        return stateJson;
    }

    public void requestSaveNote() {
        runWhenReady("javascript:RE.saveNote()");
    }

    public void setEditMode() {
        AppLog.addLogMessage("Calling editmode in js");
        runWhenReady("javascript:RE.setEditMode()");
        // Runs after RE.setEditMode has been queued, so the focus call reaches the page after the
        // mode change.
        focusEditor();
    }

    public void setReadMode() {
        runWhenReady("javascript:RE.setReadMode()");
    }

    @SuppressLint("SetJavaScriptEnabled")
    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        // Both the RE calls and the exposed callback interface need JavaScript enabled.
        getSettings().setJavaScriptEnabled(true);
        // Only the methods marked @JavascriptInterface are reachable from the page under this
        // name.
        addJavascriptInterface(this, "RichEditor");
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(createWebViewClient());
        editorUrl+="?mode=prod";
        AppLog.addLogMessage("Loading " + editorUrl);
        loadUrl(editorUrl);

        // On a back key press this asks the page to sync its content. It returns false so the back
        // press still goes through normal handling. The BACK case falls into default, which only
        // breaks.
        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AppLog.addLogMessage("Got event in editor");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            AppLog.addLogMessage("Got back event from RichEditor");
                            runWhenReady("javascript:RE.syncContentToApp()");
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    public RichEditor(Context context, AttributeSet attrs) {
        // Uses the platform webViewStyle attribute as the default style.
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public void applyColor(final EditorAction editorAction, final String hex) {
        // hex is placed verbatim inside a single-quoted script string; for example, "#ff0000" with
        // TEXTCOLOR becomes RE.setStateWithVal('ForeColor', '#ff0000').
        switch (editorAction) {
            case TEXTCOLOR:
                runWhenReady("javascript:RE.setStateWithVal('ForeColor', '"+hex+"')");
                break;
            case TEXTBGCOLOR:
                runWhenReady("javascript:RE.setStateWithVal('HiliteColor', '"+hex+"')");
                break;
            default:
                break;
        }
    }

    public void requestBookmarkSync() {
        runWhenReady("javascript:RE.syncBookmarkToApp();");
    }

    public void requestContentSync() {
        runWhenReady("javascript:RE.syncContentToApp()");
    }

    /**
     * The WebView runs interface methods on a background thread, not the UI thread, so the
     * listener is called on that thread.
     */
    @JavascriptInterface
    public void recordInteraction() {
        jsListener.onJsEvent(new JsEvent(this, JsEvent.INTERACTION));
    }

    @JavascriptInterface
    public void saveNote(final String html) {
        // Stores the html before notifying, so a listener handling SAVE_NOTE already gets the new
        // content from getHtml.
        syncContentToApp(html);
        jsListener.onJsEvent(new JsEvent(this, JsEvent.SAVE_NOTE));
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Sets the page's background image rather than the view background. The resource is turned
        // into a base64 PNG data URL, and the bitmap is recycled once only the string is needed.
        Bitmap bitmap = AppLog.loadBitmap(getContext(), resid);
        String base64 = AppLog.encodeBitmapToBase64(bitmap);
        bitmap.recycle();
        runWhenReady("javascript:RE.setBackgroundImage('url(data:image/png;base64," + base64 + ")');");
    }

    public void setEditorFont(Byte font) {
        AppLog.addLogMessage("Setting font to" + font);
        // The Byte is concatenated as a number, so a null font produces RE.setFont(null);.
        runWhenReady("javascript:RE.setFont(" + font + ");");
    }

    public void setEditorFontSize(int px) {
        // The size goes in as a quoted string; for example, 14 becomes RE.setFontSize('14').
        runWhenReady("javascript:RE.setFontSize('" + px + "');");
    }

    public void setHtml(String html) {
        AppLog.addLogMessage("Setting contents: " + html);
        if (html == null) {
            html = "";
        }
        try {
            // URLEncoder uses form encoding, so the text can sit inside single quotes; for
            // example, "<b>a b</b>" becomes "%3Cb%3Ea+b%3C%2Fb%3E", with the space turned into
            // '+', and the page receives this encoded form.
            runWhenReady("javascript:RE.setHtml('" + URLEncoder.encode(html, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            // No handling
        }
        // The raw, unencoded value is stored right away, so getHtml returns it even before the
        // queued script runs.
        this.html = html;
    }

    public void setInitialBookmark(int initialBookmark) {
        this.bookmark = initialBookmark;
    }

    public void setJsListener(JsListener jsListener) {
        this.jsListener = jsListener;
    }

    public void setOnTextChangeListener(TextChangeListener listener) {

    }

    public void setState(EditorAction editorAction) {
        // Most actions map to RE.setState with a command name, while headings go through
        // setStateWithVal with FormatBlock.
        switch (editorAction) {
            case UNDO:
                runWhenReady("javascript:RE.setState('Undo')");
                break;
            case REDO:
                runWhenReady("javascript:RE.setState('Redo')");
                break;
            case BOLD:
                runWhenReady("javascript:RE.setState('Bold')");
                break;
            case ITALIC:
                runWhenReady("javascript:RE.setState('Italic')");
                break;
            case UNDERLINE:
                runWhenReady("javascript:RE.setState('Underline')");
                break;
            case STRIKE:
                runWhenReady("javascript:RE.setState('Strikethrough')");
                break;
            case UL:
                runWhenReady("javascript:RE.setState('InsertUnorderedList')");
                break;
            case OL:
                runWhenReady("javascript:RE.setState('InsertOrderedList')");
                break;
            case LEFTINDENT:
                runWhenReady("javascript:RE.setState('Outdent')");
                break;
            case RIGHTINDENT:
                runWhenReady("javascript:RE.setState('Indent')");
                break;
            case CENTERALIGN:
                runWhenReady("javascript:RE.setState('JustifyCenter')");
                break;
            case LEFTALIGN:
                runWhenReady("javascript:RE.setState('JustifyLeft')");
                break;
            case RIGHTALIGN:
                runWhenReady("javascript:RE.setState('JustifyRight')");
                break;
            case SUPERSCRIPT:
                runWhenReady("javascript:RE.setState('Superscript')");
                break;
            case SUBSCRIPT:
                runWhenReady("javascript:RE.setState('Subscript')");
                break;
            case H1:
                runWhenReady("javascript:RE.setStateWithVal('FormatBlock', 'h1')");
                break;
            case H2:
                runWhenReady("javascript:RE.setStateWithVal('FormatBlock', 'h2')");
                break;
            case H3:
                runWhenReady("javascript:RE.setStateWithVal('FormatBlock', 'h3')");
                break;
            case H4:
                runWhenReady("javascript:RE.setStateWithVal('FormatBlock', 'h4')");
                break;
            case PARAGRAPH:
                // Re-applies the currently active heading (the last one set in the state).
                String tag = "";
                // The checks run in order h1 to h4, so the last true flag wins; for example, h2
                // and h4 both true gives "h4". A null stateJson or a missing key throws, the error
                // is logged, and tag keeps whatever was found before the throw.
                try {
                    if (stateJson.getBoolean("h1")) {
                        tag = "h1";
                    }
                    if (stateJson.getBoolean("h2")) {
                        tag = "h2";
                    }
                    if (stateJson.getBoolean("h3")) {
                        tag = "h3";
                    }
                    if (stateJson.getBoolean("h4")) {
                        tag = "h4";
                    }
                } catch (Exception e) {
                    AppLog.addException(e);
                }

                // An empty tag, meaning no heading flag was true or the state was unreadable,
                // sends nothing.
                if (!tag.isEmpty()) {
                    runWhenReady("javascript:RE.setStateWithVal('FormatBlock', '" + tag + "')");
                }
                break;
            case CHECKBOX:
                runWhenReady("javascript:RE.setState('Checkbox')");
                break;
            case NEWLINE:
                runWhenReady("javascript:RE.setState('Newline')");
                break;
            // Colour actions need a value, so only applyColor handles them.
            case TEXTCOLOR:
            case TEXTBGCOLOR:
            default:
                //NOP
        }
    }

    @JavascriptInterface
    public void syncBookmarkToApp(final int y) {
        // The value is stored before the event fires, so a listener can read it through
        // getBookmark.
        bookmark = y;
        jsListener.onJsEvent(new JsEvent(this, JsEvent.BOOKMARK_SYNC));
    }

    @JavascriptInterface
    public void syncContentToApp(String html) {
        // Only stores the content; no event is fired, unlike the other callbacks.
        this.html = html;
    }

    @JavascriptInterface
    public void syncStateToApp(String state) {
        try {
            // Malformed JSON throws here, before the listener is called, and stateJson keeps its
            // previous value.
            stateJson = new JSONObject(state);
            jsListener.onJsEvent(new JsEvent(this, JsEvent.STATE_SYNC));
        } catch (Exception e) {
            AppLog.addException(e);
        }
    }

    @JavascriptInterface
    public void syncUrlClickedToApp(final String url) {
        // Stored before notifying, so a URL_CLICKED handler reads it through getClickedUrl.
        clickedUrl = url;
        jsListener.onJsEvent(new JsEvent(this, JsEvent.URL_CLICKED));
    }
}
