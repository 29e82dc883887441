package com.zenratro.secnotes.tryout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Not a test (its name keeps Surefire away): one Robolectric session of the app, driven by commands on stdin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryAppSession {
    private static final String HELP = "Commands: tree | click <id>[:n] | clicktext <text> | longclick <id>[:n] | longclicktext <text>"
            + " | type <id> <text> | menu <item id> | drawer | back | pick <file> [type] | cancel | send <subject> | <text> | search <text> | suggest <text> [n] | page <html> | browse | cell <A1|A|1> [long] | draw <cells 1-9> | wait <seconds> | system alarm|notification|boot|death | shot <file.png> | quit";
    private AppDriver driver;
    private Dialog focused;
    private final List<android.app.Notification> posted = new ArrayList<>();

    @Test
    public void session() throws Exception {
        // the app's files stay from one start to the next, as on a phone: kept in target/tryout/data between runs
        File kept = new File(System.getProperty("tryout.data", "target/tryout/data")).getAbsoluteFile();
        File data = RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile().getParentFile();
        // the external files folder (attachments, exports, file backups) stays in it at the same place, as the
        // database keeps the attachments' paths
        File external = new File(kept, "external");
        ShadowEnvironment.setExternalStoragePublicDirectory(external.toPath());
        copy(kept, data, external);
        driver = new AppDriver();
        driver.launch();
        System.out.println("Started; on top: " + name(driver.top()) + ". " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        List<String> demo = Arrays.asList("tree", "drawer", "shot target/tryout/drawer.png", "quit");
        // no input at all (stdin at its end at once): the demo
        String first = in.readLine();
        boolean interactive = first != null;
        int next = 0;
        while (true) {
            String line = interactive ? (first != null ? first : in.readLine()) : (next < demo.size() ? demo.get(next++) : null);
            first = null;
            if (line == null || line.trim().equals("quit")) {
                break;
            }
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.trim().split("\\s+", 3);
            try {
                run(w, line.trim());
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            System.out.println("on top: " + name(driver.top()));
        }
        driver.leave();
        copy(data, kept, null);
    }

    private static void copy(File from, File to, File skip) throws java.io.IOException {
        if (from.equals(skip)) {
            return;
        }
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()), skip);
            }
        } else if (from.isFile()) {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void run(String[] w, String line) throws Exception {
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (w[0]) {
            case "tree": tree(root(), 0); break;
            case "click": click(find(w[1])); break;
            case "longclick": find(w[1]).performLongClick(); break;
            case "clicktext": tap(byText(root(), rest)); break;
            case "longclicktext": clickable(byText(root(), rest)).performLongClick(); break;
            case "type": type(find(w[1]), w.length > 2 ? w[2] : ""); break;
            case "menu": menu(w[1]); break;
            case "drawer": ((DrawerLayout) find("drawer_layout")).openDrawer(GravityCompat.START, false); break;
            case "back": back(); break;
            case "pick": pick(w); break;
            case "send": send(rest); break;
            case "search": search(rest); break;
            case "suggest": suggest(w); break;
            case "cancel": driver.answer(null); break;
            case "page": page(rest); break;
            case "browse": browse(); break;
            case "cell": gridCell(w[1], w.length > 2 && w[2].equals("long")); break;
            case "draw": draw(w[1]); break;
            case "wait": waitFor(Long.parseLong(w[1])); break;
            case "system": system(w[1]); break;
            case "shot": shot(w.length > 1 ? w[1] : "target/tryout/shot.png"); break;
            default: System.out.println("unknown command. " + HELP);
        }
        driver.settle();
        // the system gives the window focus to a dialog that has just opened (colour pickers fill their grid then)
        Dialog d = dialog();
        if (d != null && d != focused) {
            focused = d;
            d.onWindowFocusChanged(true);
            driver.settle();
        }
        notifications();
    }

    /** Text into an edit field; a number picker is turned to the value (one of its shown values), as a scroll does. */
    private static void type(View v, String text) {
        if (v instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) v;
            String[] shown = picker.getDisplayedValues();
            int value = shown == null ? Integer.parseInt(text) : picker.getMinValue() + Arrays.asList(shown).indexOf(text);
            ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, value), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        } else if (v instanceof SeekBar) {
            // a drag of the thumb to the value, then the release
            SeekBar bar = (SeekBar) v;
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            bar.setProgress(Integer.parseInt(text));
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        } else {
            ((EditText) v).setText(text);
        }
    }

    /** The back key: a showing dialog takes it (a cancelable one is cancelled), else the top screen. */
    private void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            driver.back();
        }
    }

    /** Answers the picker with a file; a second word gives the type the picker labels it with. */
    private void pick(String[] w) {
        driver.answer(PickedFiles.uriFor(new File(w[1]).getAbsoluteFile(), w.length > 2 ? w[2] : null));
    }

    /** Another app shares text into this one: "subject | text", \\n for a line break; no "|": no subject. */
    private void send(String rest) {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                .setPackage(driver.top().getPackageName());
        String text = rest;
        if (rest.contains("|")) {
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, rest.substring(0, rest.indexOf('|')).trim());
            text = rest.substring(rest.indexOf('|') + 1).trim();
        }
        driver.start(i.putExtra(android.content.Intent.EXTRA_TEXT, text.replace("\\n", "\n")));
    }

    /** The system's search UI submits a query: ACTION_SEARCH to the search screen the top activity names. */
    private void search(String query) throws Exception {
        driver.start(new android.content.Intent(android.content.Intent.ACTION_SEARCH).setComponent(searchScreen())
                .putExtra(android.app.SearchManager.QUERY, query));
    }

    /** The search screen the top activity names in its meta-data (android.app.default_searchable). */
    private android.content.ComponentName searchScreen() throws Exception {
        Activity a = driver.top();
        android.os.Bundle meta = a.getPackageManager().getActivityInfo(a.getComponentName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData;
        String name = meta == null ? null : meta.getString("android.app.default_searchable");
        if (name == null) {
            throw new IllegalStateException("this screen offers no search");
        }
        return new android.content.ComponentName(a.getPackageName(), name.startsWith(".") ? a.getPackageName() + name : name);
    }

    /** The search UI's suggestions for a query, asked of the provider its searchable XML names; "suggest <text> <n>" picks the n-th. */
    private void suggest(String[] w) throws Exception {
        Activity a = driver.top();
        android.content.ComponentName screen = searchScreen();
        int xml = a.getPackageManager().getActivityInfo(screen, android.content.pm.PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.searchable");
        android.content.res.XmlResourceParser p = a.getResources().getXml(xml);
        while (p.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
            // the root element is the searchable configuration
        }
        String ns = "http://schemas.android.com/apk/res/android";
        Uri uri = Uri.parse("content://" + p.getAttributeValue(ns, "searchSuggestAuthority") + "/" + android.app.SearchManager.SUGGEST_URI_PATH_QUERY);
        android.database.Cursor c = a.getContentResolver().query(uri, null, p.getAttributeValue(ns, "searchSuggestSelection"), new String[] {w[1]}, null);
        int n = 0;
        while (c != null && c.moveToNext()) {
            n++;
            String id = c.getString(c.getColumnIndexOrThrow(android.app.SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            System.out.println("suggestion " + n + ": " + c.getString(c.getColumnIndexOrThrow(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1)));
            if (w.length > 2 && Integer.parseInt(w[2]) == n) {
                driver.start(new android.content.Intent(p.getAttributeValue(ns, "searchSuggestIntentAction"),
                        Uri.parse(p.getAttributeValue(ns, "searchSuggestIntentData") + "/" + id)).setComponent(screen));
            }
        }
        if (n == 0) {
            System.out.println("no suggestions");
        }
    }

    private static String name(Activity a) {
        return a == null ? "nothing (the app has closed)" : a.getClass().getName() + " \"" + a.getTitle() + "\"";
    }

    /** The top window: the newest dialog showing over the top screen, else the top screen. */
    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : driver.top().getWindow().getDecorView();
    }

    /** The newest dialog still showing that belongs to the top screen (a finished screen's dialogs went with it). */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context c = shown.get(i).getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (shown.get(i).isShowing() && c == driver.top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A view by id name, "name:n" for the n-th (from 0) of that id, as in list rows. */
    private View find(String spec) {
        String[] p = spec.split(":");
        Activity a = driver.top();
        // a number is an id the app set in code (colour swatches take their position)
        int id = p[0].matches("\\d+") ? Integer.parseInt(p[0]) : a.getResources().getIdentifier(p[0], "id", a.getPackageName());
        if (id == 0) {
            id = a.getResources().getIdentifier(p[0], "id", "android");
        }
        List<View> found = new ArrayList<>();
        collect(root(), id, found);
        if (found.isEmpty() && root() != a.getWindow().getDecorView()) {
            collect(a.getWindow().getDecorView(), id, found);
        }
        int n = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        if (id == 0 || found.size() <= n) {
            throw new IllegalArgumentException("no view " + spec);
        }
        return found.get(n);
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    private static View byText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = byText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        if (!(v.getParent() instanceof View)) {
            throw new IllegalArgumentException("no view shows \"" + text + "\"");
        }
        return null;
    }

    /** Taps (or long-presses) a spreadsheet grid cell by name: "B3" a cell, "B" a column header, "3" a row header. */
    private void gridCell(String name, boolean longPress) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z]?)(\\d*)").matcher(name);
        m.matches();
        Integer col = m.group(1).isEmpty() ? -1 : m.group(1).charAt(0) - 'A';
        Integer row = m.group(2).isEmpty() ? -1 : Integer.parseInt(m.group(2)) - 1;
        ViewGroup grid = (ViewGroup) find("spreadsheet_grid");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (row.equals(c.getTag(com.zenratro.secnotes.R.id.tag_row)) && col.equals(c.getTag(com.zenratro.secnotes.R.id.tag_column))) {
                if (longPress) {
                    c.performLongClick();
                } else {
                    c.performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no cell " + name + " on screen");
    }

    /** Clicks the view showing a text or its clickable parent; in a list whose rows take no click, the row is picked in its list. */
    private static void tap(View v) {
        View c = clickable(v);
        if (c instanceof android.widget.AdapterView && c != v) {
            View row = v;
            while (row.getParent() != c) {
                row = (View) row.getParent();
            }
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c;
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            c.performClick();
        }
    }

    /** A click; an item of a list or grid whose items take no click of their own is picked in its list. */
    private static void click(View v) {
        if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
            tap(v);
        } else {
            v.performClick();
        }
    }

    /** The view or its nearest ancestor that takes clicks (a list row around its title). */
    private static View clickable(View v) {
        View c = v;
        while (c != null && !c.isClickable() && !c.isLongClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        return c != null && (c.isClickable() || c.isLongClickable()) ? c : v;
    }

    /** The note editor's page (Robolectric runs no script): the user typed html; the page reports it and answers a save. */
    private void page(String html) {
        com.zenratro.secnotes.notepad.richeditor.RichEditor page =
                (com.zenratro.secnotes.notepad.richeditor.RichEditor) find("editor");
        page.recordInteraction();
        page.syncContentToApp(html);
        page.saveNote(html);
    }

    /** Plays the browser for the web page the app opened last: loads it from the server and follows its link back into the app. */
    private void browse() throws Exception {
        android.content.Intent asked = (android.content.Intent) driver.requests.remove(driver.requests.size() - 1)[1];
        String html = new java.util.Scanner(new java.net.URL(asked.getDataString()).openStream(), "UTF-8").useDelimiter("\\A").next();
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(secnotes://[^\"]*)\"").matcher(html);
        System.out.println("[browser] " + html);
        if (link.find()) {
            driver.start(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link.group(1))));
        }
    }

    /** An item of the showing popup menu, else of the top activity's options menu or drawer. */
    private void menu(String idName) {
        Activity a = driver.top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
            popup.dismiss();
            return;
        }
        System.out.println("menu item: " + shadowOf(a).clickMenuItem(id));
    }

    private void tree(View v, int depth) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            s.append("  ");
        }
        s.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // a view id made in code
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof Checkable && ((Checkable) v).isChecked()) {
            s.append(" (checked)");
        }
        if (v.getVisibility() != View.VISIBLE) {
            s.append(" (invisible)");
        }
        System.out.println(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tree(((ViewGroup) v).getChildAt(i), depth + 1);
            }
        }
    }

    /** The user's finger across the pattern grid (lock_pattern), through cells 1-9 numbered row by row. */
    private void draw(String cells) {
        View grid = find("lock_pattern");
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '1';
            float x = at[0] + grid.getWidth() * (c % 3 * 2 + 1) / 6f, y = at[1] + grid.getHeight() * (c / 3 * 2 + 1) / 6f;
            driver.top().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, i == 0 ? 0 : 2, x, y, 0));
            if (i == cells.length() - 1) {
                driver.top().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, x, y, 0));
            }
        }
    }

    /** Time passing while the user does nothing: the phone's clocks (real and looper) move on. */
    private void waitFor(long seconds) throws InterruptedException {
        Thread.sleep(seconds * 1000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** The notifications shown, oldest first (the system's list keeps no order): kept after each command. */
    private List<android.app.Notification> notifications() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        List<android.app.Notification> now = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        posted.retainAll(now);
        for (android.app.Notification n : now) {
            if (!posted.contains(n)) {
                posted.add(n);
            }
        }
        return posted;
    }

    /** The system's part for reminders: "alarm" fires the next due alarm, "notification" taps the newest notification,
     *  "boot" reboots (scheduled alarms are lost, BOOT_COMPLETED is broadcast), "death" ends the process in the background. */
    private void system(String what) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        if (what.equals("alarm")) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        } else if (what.equals("notification")) {
            List<android.app.Notification> shown = notifications();
            System.out.println("[system] tap notification: " + shown.get(shown.size() - 1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            shown.get(shown.size() - 1).contentIntent.send();
        } else if (what.equals("death")) {
            driver.die();
        } else if (what.equals("boot")) {
            org.robolectric.shadows.ShadowAlarmManager.reset();
            app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        }
        driver.settle();
        System.out.println("[system] alarms scheduled: " + alarms.getScheduledAlarms().size());
    }

    private void shot(String file) throws Exception {
        View v = root();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File(file);
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + f + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
