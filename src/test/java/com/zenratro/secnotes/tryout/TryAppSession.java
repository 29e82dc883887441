package com.zenratro.secnotes.tryout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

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
            + " | type <id> <text> | menu <item id> | drawer | back | pick <file> | cancel | shot <file.png> | quit";
    private AppDriver driver;

    @Test
    public void session() throws Exception {
        // the app's files stay from one start to the next, as on a phone: kept in target/tryout/data between runs
        File kept = new File(System.getProperty("tryout.data", "target/tryout/data"));
        File data = RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile().getParentFile();
        copy(kept, data);
        driver = new AppDriver();
        driver.launch();
        System.out.println("Started; on top: " + name(driver.top()) + ". " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        List<String> demo = Arrays.asList("tree", "drawer", "shot target/tryout/drawer.png", "quit");
        boolean interactive = System.console() != null || in.ready();
        int next = 0;
        while (true) {
            String line = interactive ? in.readLine() : (next < demo.size() ? demo.get(next++) : null);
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
        copy(data, kept);
    }

    private static void copy(File from, File to) throws java.io.IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else if (from.isFile()) {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void run(String[] w, String line) throws Exception {
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (w[0]) {
            case "tree": tree(root(), 0); break;
            case "click": find(w[1]).performClick(); break;
            case "longclick": find(w[1]).performLongClick(); break;
            case "clicktext": clickable(byText(root(), rest)).performClick(); break;
            case "longclicktext": clickable(byText(root(), rest)).performLongClick(); break;
            case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "menu": menu(w[1]); break;
            case "drawer": ((DrawerLayout) find("drawer_layout")).openDrawer(GravityCompat.START, false); break;
            case "back": driver.back(); break;
            case "pick": driver.answer(Uri.fromFile(new File(rest).getAbsoluteFile())); break;
            case "cancel": driver.answer(null); break;
            case "shot": shot(w.length > 1 ? w[1] : "target/tryout/shot.png"); break;
            default: System.out.println("unknown command. " + HELP);
        }
        driver.settle();
    }

    private static String name(Activity a) {
        return a == null ? "nothing (the app has closed)" : a.getClass().getName() + " \"" + a.getTitle() + "\"";
    }

    /** The top window: the latest dialog if one is showing, else the top activity. */
    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : driver.top().getWindow().getDecorView();
    }

    /** A view by id name, "name:n" for the n-th (from 0) of that id, as in list rows. */
    private View find(String spec) {
        String[] p = spec.split(":");
        Activity a = driver.top();
        int id = a.getResources().getIdentifier(p[0], "id", a.getPackageName());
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
        if (v.getParent() == null) {
            throw new IllegalArgumentException("no view shows \"" + text + "\"");
        }
        return null;
    }

    /** The view or its nearest ancestor that takes clicks (a list row around its title). */
    private static View clickable(View v) {
        View c = v;
        while (c != null && !c.isClickable() && !c.isLongClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        return c != null && (c.isClickable() || c.isLongClickable()) ? c : v;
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
